/*
 * Runs the app's network paths under Robolectric against the site that Site.reset points site.url
 * at. The paths are sign-in through BrowserFragment behind the storage permission, the owners
 * fetch into activity.results, an owner's StoryHighlightsDialog and a highlight's
 * HighlightDetailDialog. Failures are caused between steps by changing SessionData or site.url.
 * Each failure is read back from the snackbar text, whose bracketed code names the failing step,
 * and from which empty-list text appears. Site.waitFor polls because the fetches finish off the
 * main thread.
 */
package app.highlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.karumi.dexter.DexterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import dralara.instastorysave.ig.MainActivity;
import dralara.instastorysave.ig.R;

/** Sign-in, the stories fetch, an owner's stories and highlights, and a highlight's items, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteJobsTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts signed out, with site.url pointing at the site SiteServer serves.
        Site.reset();
    }

    @Test
    public void loginOpensTheBrowserOnlyWithTheStoragePermission() {
        MainActivity activity = Site.start();
        shadowOf(activity).clickMenuItem(R.id.action_login_to_ig);
        // Without the permission, Login first starts Dexter's permission activity.
        Intent dexter = shadowOf(activity).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), dexter.getComponent().getClassName());
        DexterActivity request = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // Denying the request there brings up the explanation dialog, and the browser stays
        // closed.
        request.onRequestPermissionsResult(shadowOf(request).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        Site.idle();
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", explanation.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", explanation.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertNull(Site.dialog(activity, BrowserFragment.class));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_login_to_ig);
        // Once the permission is granted, Login opens the browser straight away.
        assertNotNull(Site.dialog(activity, BrowserFragment.class));
    }

    @Test
    public void closingTheBrowserKeepsTheSessionAndFetchesTheOwners() {
        MainActivity activity = Site.signedIn();
        // Closing the browser copies the site's cookie into SessionData exactly as signedIn set
        // it, along with a user agent.
        assertEquals("sessionid=alice", SessionData.cookies);
        assertFalse(SessionData.userAgent.isEmpty());
        assertNull(Site.dialog(activity, BrowserFragment.class));
        // The owners fetch dismisses its loading dialog when it ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, activity.results.size());
        assertEquals("alice", activity.results.get(0).get("username").getAsString());
        assertEquals(View.GONE, activity.findViewById(R.id.llHowToUse).getVisibility());
        // With owners in the list, the how-to-use panel is hidden and the list is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rvContentResult).getVisibility());
    }

    @Test
    public void reloginReloadsTheSignInPage() {
        MainActivity activity = Site.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_login_to_ig);
        WebView webView = Site.dialog(activity, BrowserFragment.class).findViewById(R.id.webView);
        webView.loadUrl(SessionData.site() + "/alice");
        Site.click(activity, BrowserFragment.class, R.id.btnRelogin);
        // Relogin loads the login page, whatever page the browser is on.
        assertEquals(SessionData.site() + "/accounts/login/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theFetchSignedOutAsksForALoginAndAFailedStepKeepsNoQueryHash() {
        MainActivity activity = Site.start();
        activity.onFetchStories();
        Site.waitFor(() -> Site.snackbar(activity) != null);
        // With empty cookies, the fetch asks for a login and the how-to-use panel stays visible.
        assertEquals("Please log in first", Site.snackbar(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llHowToUse).getVisibility());

        String site = SessionData.site();
        // Nothing listens on port 1 here, so the connection fails.
        System.setProperty("site.url", "http://127.0.0.1:1");
        SessionData.cookies = "sessionid=alice";
        MainActivity offline = Site.start();
        offline.onFetchStories();
        Site.waitFor(() -> Site.snackbar(offline) != null);
        assertEquals("Getting the stories failed", Site.snackbar(offline));
        // After the failed step, the query hash stays empty.
        assertEquals("", SessionData.queryHash);

        System.setProperty("site.url", site);
        MainActivity online = Site.start();
        online.onFetchStories();
        Site.waitFor(() -> !online.results.isEmpty());
        // With the site reachable again, the same fetch succeeds and caches the hash the site
        // supplies. Later story and highlight-item queries send that hash.
        assertEquals("cda12de4f7fd3719c0569ce03589f4c4", SessionData.queryHash);
    }

    @Test
    public void anAdSlotTakesIndexOneOnlyWhenNativeAdsExist() {
        MainActivity activity = Site.signedIn();
        // Without native ads, index 1 holds the second owner, with no postType.
        assertNull(activity.results.get(1).get("postType"));

        activity.nativeAds.add(new UnifiedNativeAd() {
            public String getHeadline() { return "Ad"; }
            public String getBody() { return "Body"; }
            public String getCallToAction() { return "Open"; }
            public NativeAd.Image getIcon() { return null; }
            public Double getStarRating() { return null; }
        });
        // Refetching with one ad inserts an ad slot at index 1. Two owners become three rows, and
        // the second owner moves to index 2.
        activity.onFetchStories();
        Site.waitFor(() -> activity.results.size() == 3);
        assertEquals("NATIVE_AD", activity.results.get(1).get("postType").getAsString());
        assertEquals("bob", activity.results.get(2).get("username").getAsString());
    }

    @Test
    public void tappingAnOwnerLoadsTheirHighlightsAndStories() {
        MainActivity activity = Site.signedIn();
        Site.tapRow(activity.findViewById(android.R.id.content), R.id.rvContentResult, 0, 0);
        View dialog = Site.dialog(activity, StoryHighlightsDialog.class);
        // The dialog title is the owner's username prefixed with @.
        assertEquals("@alice", ((TextView) dialog.findViewById(R.id.tvUsername)).getText().toString());
        RecyclerView highlights = dialog.findViewById(R.id.rvHighlights);
        RecyclerView stories = dialog.findViewById(R.id.rvStories);
        Site.waitFor(() -> highlights.getAdapter().getItemCount() == 2 && stories.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.svHighlights).getVisibility());
        // The first owner has two highlights and two stories, so both lists show and the
        // no-stories text is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.tvNoStories).getVisibility());

        Site.click(activity, StoryHighlightsDialog.class, R.id.btnClose);
        Site.tapRow(activity.findViewById(android.R.id.content), R.id.rvContentResult, 1, 0);
        View bob = Site.dialog(activity, StoryHighlightsDialog.class);
        assertEquals("@bob", ((TextView) bob.findViewById(R.id.tvUsername)).getText().toString());
        RecyclerView bobStories = bob.findViewById(R.id.rvStories);
        Site.waitFor(() -> bobStories.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.tvNoHighlights).getVisibility());
        // The second owner has one story and no highlights, so the no-highlights text replaces the
        // highlights list.
        assertEquals(View.GONE, bob.findViewById(R.id.svHighlights).getVisibility());
    }

    @Test
    public void tappingAHighlightLoadsItsItems() {
        MainActivity activity = Site.signedIn();
        View owner = Site.aliceHighlights(activity);
        Site.tapRow(owner, R.id.rvHighlights, 0, 0);
        View detail = Site.dialog(activity, HighlightDetailDialog.class);
        // The detail title joins the highlight title and the owner, so Travel and alice give
        // "Travel by @alice".
        assertEquals("Travel by @alice", ((TextView) detail.findViewById(R.id.tvTitleHighlight)).getText().toString());
        RecyclerView items = detail.findViewById(R.id.rvDetailHighlights);
        Site.waitFor(() -> items.getAdapter().getItemCount() == 2);
        // With items loaded, the empty-list text is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.tvNoDetailHighlights).getVisibility());
    }

    @Test
    public void aStaleQueryHashGetsAStatusThatIsNotOk() {
        MainActivity activity = Site.signedIn();
        SessionData.queryHash = "stale";
        Site.tapRow(activity.findViewById(android.R.id.content), R.id.rvContentResult, 1, 0);
        // The stories query sends the stale hash, the reply's status is something other than ok,
        // and the snackbar carries that step's code.
        Site.waitFor(() -> "Getting the media failed [statSJO]".equals(Site.snackbar(activity)));
        // The failed stories fetch leaves the no-stories text showing.
        assertEquals(View.VISIBLE, Site.dialog(activity, StoryHighlightsDialog.class).findViewById(R.id.tvNoStories).getVisibility());
    }

    @Test
    public void aReplyWithoutAStatusEndsEachFetchWithAMessage() {
        MainActivity activity = Site.signedIn();
        View owner = Site.aliceHighlights(activity);
        SessionData.cookies = "sessionid=dave";
        Site.tapRow(owner, R.id.rvHighlights, 0, 0);
        // Under an unknown session the reply has no status. status reads as null, which is not ok,
        // so runDetailHighlightSaver ends with the code statLHlDJO.
        Site.waitFor(() -> "Getting the media failed [statLHlDJO]".equals(Site.snackbar(activity)));
        Site.click(activity, HighlightDetailDialog.class, R.id.btnClose);
        Site.click(activity, StoryHighlightsDialog.class, R.id.btnClose);

        Site.tapRow(activity.findViewById(android.R.id.content), R.id.rvContentResult, 0, 0);
        // Reopening the owner under the same session makes both of its fetches fail. Waiting until
        // no dialog shows confirms that each loading dialog was dismissed.
        Site.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        View failed = Site.dialog(activity, StoryHighlightsDialog.class);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tvNoHighlights).getVisibility());
        assertEquals(View.VISIBLE, failed.findViewById(R.id.tvNoStories).getVisibility());
        // Only the stat prefix is checked, which both status codes seen above, statSJO and
        // statLHlDJO, share.
        assertTrue(Site.snackbar(activity).startsWith("Getting the media failed [stat"));

        activity.onFetchStories();
        Site.waitFor(() -> "Getting the media failed [gRTE]".equals(Site.snackbar(activity)));
        // The owners fetch fails with its own code and dismisses its loading dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The failed fetch leaves the two owners from sign-in in place.
        assertEquals(2, activity.results.size());
    }
}
