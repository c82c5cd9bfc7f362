/*
 * Shared listener for ad SDK initialization that ignores the completion status it receives.
 */
package app.highlight;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdInitializationListener implements OnInitializationCompleteListener {
    /**
     * The class has no state, so one instance serves every caller.
     */
    public static final AdInitializationListener INSTANCE = new AdInitializationListener();

    @Override
    public final void onInitializationComplete(InitializationStatus it) {
    }
}
