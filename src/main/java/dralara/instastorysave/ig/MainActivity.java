/*
 * Runs the main screen, which shows fetched results mixed with native ads in a list, or a
 * how-to-use panel when there are no results, and hosts the app's dialog screens. The activity is
 * its own coroutine scope: it combines one Job created in onCreate with the main dispatcher and
 * cancels that Job in onDestroy, so onCreate must run before any coroutine starts. As the
 * HostListener, it takes requests from other screens to fetch stories, show an interstitial ad or
 * count a user action, and every third counted action tries to show an ad. Menu items open the
 * home dialog, or the browser dialog after a storage permission check. Back presses are routed by
 * the last tag on DialogHelper's tag stack.
 */
package dralara.instastorysave.ig;

import app.highlight.ActionRunner;
import app.highlight.AdInitializationListener;
import app.highlight.BrowserFragment;
import app.highlight.DialogHelper;
import app.highlight.GettingStoriesCoroutine;
import app.highlight.HighlightDetailDialog;
import app.highlight.HomeFragment;
import app.highlight.InterstitialAdListener;
import app.highlight.HostListener;
import app.highlight.RepostDialog;
import app.highlight.ResultAdapter;
import app.highlight.PermissionDialogListener;
import app.highlight.StoryHighlightsDialog;

import android.Manifest;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.karumi.dexter.Dexter;

import com.google.gson.JsonObject;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

public final class MainActivity extends AppCompatActivity implements CoroutineScope, HostListener {
    /**
     * Counts actions since the last ad attempt; after each onActionCounted call it is 0, 1 or 2.
     */
    public int adCounter;
    public Job mJob;
    /**
     * Result items and native ads, both passed to ResultAdapter in onCreate together with this
     * activity.
     */
    public ArrayList<JsonObject> results = new ArrayList<>();
    public ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<>();
    public RecyclerView.Adapter<?> viewAdapter;
    public RecyclerView.LayoutManager viewManager;
    public InterstitialAd interstitialAd;
    /**
     * Map from view id to the View found for it, created on first use by findCachedViewById.
     */
    public HashMap viewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The job must exist before any coroutine starts, since getCoroutineContext() combines it into the scope
        // context and onDestroy cancels it.
        this.mJob = JobKt.Job((Job) null);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findCachedViewById(R.id.toolbar));

        // Lays the results out as a vertical list that is not reversed.
        this.viewManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.viewAdapter = new ResultAdapter(this.results, this.nativeAds, this);
        RecyclerView recyclerView = (RecyclerView) findCachedViewById(R.id.rvContentResult);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "rvContentResult");
        RecyclerView.LayoutManager layoutManager = this.viewManager;
        if (layoutManager != null) {
            recyclerView.setLayoutManager(layoutManager);
            RecyclerView resultList = (RecyclerView) findCachedViewById(R.id.rvContentResult);
            Intrinsics.checkExpressionValueIsNotNull(resultList, "rvContentResult");
            RecyclerView.Adapter<?> adapter = this.viewAdapter;
            if (adapter != null) {
                resultList.setAdapter(adapter);
                // The results list is still empty at this point, so this call hides the list and
                // shows the how-to-use panel.
                updateResultVisibility();
                // Initializes the ads SDK, then creates one interstitial with the unit id from
                // resources. The ad is not loaded here, so the first showInterstitialAd call only
                // starts a load.
                MobileAds.initialize(this, AdInitializationListener.INSTANCE);
                InterstitialAd ad = new InterstitialAd(this);
                ad.setAdUnitId(getString(R.string.AD_UNIT_INTERSTITIAL_ID));
                ad.setAdListener(new InterstitialAdListener(this));
                this.interstitialAd = ad;
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("viewAdapter");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("viewManager");
        throw null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A null menu makes checkParameterIsNotNull throw; otherwise the main menu is inflated and
        // the method returns true so it is shown.
        if (menu != null) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            return true;
        }
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        throw null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Job job = this.mJob;
        if (job != null) {
            // Cancelling the scope job also cancels every coroutine launched through this scope,
            // such as a story fetch still running when the activity is destroyed.
            job.cancel((CancellationException) null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mJob");
            throw null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem != null) {
            // action_more opens the home dialog and action_login_to_ig goes through the storage
            // permission check; for both, handled stays true. Any other id gets the superclass
            // result.
            int itemId = menuItem.getItemId();
            boolean handled = true;
            if (itemId != R.id.action_more) {
                if (itemId != R.id.action_login_to_ig) {
                    handled = super.onOptionsItemSelected(menuItem);
                } else {
                    // Shows the browser screen; handed to the storage permission listener
                    final class OpenBrowserAction extends Lambda implements Function0 {
                        @Override
                        public Object invoke() {
                            DialogHelper.INSTANCE.showDialog(MainActivity.this, BrowserFragment.factory.newInstance(), null);
                            return Unit.INSTANCE;
                        }

                        public OpenBrowserAction() {
                            super(0);
                        }
                    }
                    OpenBrowserAction openBrowser = new OpenBrowserAction();
                    String title = getString(R.string.storage_perm);
                    Intrinsics.checkExpressionValueIsNotNull(title, "activity.getString(R.string.storage_perm)");
                    String message = getString(R.string.storage_perm_desc);
                    Intrinsics.checkExpressionValueIsNotNull(message, "activity.getString(R.string.storage_perm_desc)");
                    // Dexter checks WRITE_EXTERNAL_STORAGE. The browser opens only through the
                    // listener, which receives the wrapped action, this activity and the
                    // explanation title and message.
                    Dexter.withActivity(this).withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionDialogListener(new ActionRunner(openBrowser), this, title, message)).check();
                }
            } else {
                DialogHelper.INSTANCE.showDialog(this, HomeFragment.factory.newInstance(), null);
            }
            return handled;
        }
        Intrinsics.checkParameterIsNotNull(menuItem, "item");
        throw null;
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        Job job = this.mJob;
        if (job != null) {
            // With the main dispatcher, launched coroutines run on the UI thread, and with the job
            // they become children that onDestroy cancels.
            return job.plus(Dispatchers.getMain());
        }
        Intrinsics.throwUninitializedPropertyAccessException("mJob");
        throw null;
    }

    /**
     * Returns the view for an id and calls findViewById only on a cache miss. A null result is
     * stored too, but a stored null reads back as null, so that id is looked up again on every
     * later call.
     */
    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    @Override
    public void onShowAd() {
        showInterstitialAd();
    }

    @Override
    public void onFetchStories() {
        // Launches on this scope with no extra context and the default start, so the fetch is
        // scheduled at once on the main dispatcher and is cancelled along with mJob.
        BuildersKt.launch(this, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new GettingStoriesCoroutine(this).run(cont));
    }

    @Override
    public void onActionCounted() {
        // Example: the counter goes from 2 to 3, and 3 % 3 is 0, so an ad is attempted and the
        // counter resets to 0. Calls that leave it at 1 or 2 do nothing more.
        this.adCounter++;
        if (this.adCounter % 3 == 0) {
            showInterstitialAd();
            this.adCounter = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // When no dialogs are tracked, back falls through to the default handling.
        if (!DialogHelper.INSTANCE.isTagStackEmpty()) {
            String tag = DialogHelper.INSTANCE.getLastTag();
            // The home and repost screens have no close button, so back removes the current one.
            if (Intrinsics.areEqual(tag, HomeFragment.class.getSimpleName()) || Intrinsics.areEqual(tag, RepostDialog.class.getSimpleName())) {
                DialogHelper.INSTANCE.removeDialog(this, tag, null);
                return;
            } else if (Intrinsics.areEqual(tag, BrowserFragment.class.getSimpleName())) {
                // If the tag does not resolve to a BrowserFragment, the press is consumed.
                // Otherwise back steps through the web history, and when there is no history the
                // press is still consumed, so back never closes the browser.
                DialogFragment fragment = DialogHelper.INSTANCE.findDialog(this, tag);
                BrowserFragment browserFragment = fragment instanceof BrowserFragment ? (BrowserFragment) fragment : null;
                if (browserFragment == null) {
                    return;
                }
                if (browserFragment.getWebView().canGoBack()) {
                    browserFragment.getWebView().goBack();
                    return;
                }
                return;
            } else if (!Intrinsics.areEqual(tag, StoryHighlightsDialog.class.getSimpleName()) && !Intrinsics.areEqual(tag, HighlightDetailDialog.class.getSimpleName()) && !Intrinsics.areEqual(tag, "TAG_LOADING_DIALOG")) {
            } else {
                return;
            }
        }
        super.onBackPressed();
    }

    public final void showInterstitialAd() {
        InterstitialAd ad = this.interstitialAd;
        if (ad == null) {
            Intrinsics.throwUninitializedPropertyAccessException("interstitialAd");
            throw null;
        } else if (ad.isLoaded()) {
            InterstitialAd loadedAd = this.interstitialAd;
            if (loadedAd != null) {
                loadedAd.show();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("interstitialAd");
                throw null;
            }
        } else {
            // The request marks one device as a test device for the ads SDK.
            AdRequest request = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            InterstitialAd pendingAd = this.interstitialAd;
            if (pendingAd != null) {
                pendingAd.loadAd(request);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("interstitialAd");
                throw null;
            }
        }
    }

    public final void updateResultVisibility() {
        // Exactly one of the result list and the how-to-use panel is visible: the list when there
        // is at least one result, and the panel when results is empty.
        if (this.results.size() > 0) {
            RecyclerView recyclerView = (RecyclerView) findCachedViewById(R.id.rvContentResult);
            Intrinsics.checkExpressionValueIsNotNull(recyclerView, "rvContentResult");
            recyclerView.setVisibility(View.VISIBLE);
            LinearLayout linearLayout = (LinearLayout) findCachedViewById(R.id.llHowToUse);
            Intrinsics.checkExpressionValueIsNotNull(linearLayout, "llHowToUse");
            linearLayout.setVisibility(View.GONE);
            return;
        }
        RecyclerView resultList = (RecyclerView) findCachedViewById(R.id.rvContentResult);
        Intrinsics.checkExpressionValueIsNotNull(resultList, "rvContentResult");
        resultList.setVisibility(View.GONE);
        LinearLayout howToUse = (LinearLayout) findCachedViewById(R.id.llHowToUse);
        Intrinsics.checkExpressionValueIsNotNull(howToUse, "llHowToUse");
        howToUse.setVisibility(View.VISIBLE);
    }
}
