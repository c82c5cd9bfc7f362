/*
 * Shows the activity's interstitial ad as soon as it finishes loading; failures and closing are
 * ignored, so a failed load simply shows nothing.
 */
package app.highlight;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import dralara.instastorysave.ig.MainActivity;

public final class InterstitialAdListener extends AdListener {
    public final MainActivity activity;

    @Override
    public void onAdLoaded() {
        InterstitialAd interstitialAd = this.activity.interstitialAd;
        // The ad is read from the activity again and shown only if it reports itself loaded.
        if (interstitialAd.isLoaded()) {
            this.activity.interstitialAd.show();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdClosed() {
    }

    public InterstitialAdListener(MainActivity activity) {
        super();
        this.activity = activity;
    }
}
