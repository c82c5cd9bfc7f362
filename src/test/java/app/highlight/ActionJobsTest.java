/*
 * Drives MainActivity under Robolectric the way a user would, by tapping real rows and buttons,
 * and checks what each tap leaves behind: requests on the shadow DownloadManager, toasts, started
 * intents, log lines and activity.adCounter. setUp clears shared static state. aliceStories signs
 * in and opens the first owner's dialog, highlight opens one of that owner's highlights, and
 * lastDownload reads back the newest request. These helpers read the activity field, so a test
 * must set it through aliceStories or Site.start before it calls highlight or lastDownload.
 */
package app.highlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import dralara.instastorysave.ig.MainActivity;
import dralara.instastorysave.ig.R;

/** Downloads, repost, the about screen, close and Back, and the interstitial, as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {
    /**
     * One test replaces it after recreate, so later lookups reach the new instance.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // SessionData, the dialog tag stack and the cookies are static and outlive a test.
        // Clearing them stops one test's sign-in from leaking into the next.
        Site.reset();
    }

    /** Signs in and opens alice's stories. */
    private View aliceStories() {
        activity = Site.signedIn();
        View dialog = Site.aliceHighlights(activity);
        RecyclerView stories = dialog.findViewById(R.id.rvStories);
        // The first owner has two stories on this site. Waiting for both rows lets a test tap
        // either one.
        Site.waitFor(() -> stories.getAdapter().getItemCount() == 2);
        return dialog;
    }

    /** Opens the highlight at this position of alice's and waits for its items. */
    private View highlight(View owner, int position, int count) {
        Site.tapRow(owner, R.id.rvHighlights, position, 0);
        View detail = Site.dialog(activity, HighlightDetailDialog.class);
        RecyclerView items = detail.findViewById(R.id.rvDetailHighlights);
        // count depends on the highlight: 2 items for position 0, titled Travel, and 1 for
        // position 1, titled Food.
        Site.waitFor(() -> items.getAdapter().getItemCount() == count);
        return detail;
    }

    /** The URL and the destination of the newest download request. */
    private String[] lastDownload() {
        DownloadManager manager = (DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // The newest request has the highest index, the count minus one. With three requests
        // queued, this reads index 2.
        DownloadManager.Request request = shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
        // Index 0 holds the source URL and index 1 holds the destination file path.
        return new String[]{shadowOf(request).getUri().toString(), shadowOf(request).getDestination().getPath()};
    }

    @Test
    public void downloadQueuesTheMediaUnderTheOwnerOrTitleAndCountsAnAction() {
        View stories = aliceStories();
        Site.tapRow(stories, R.id.rvStories, 0, R.id.btnDownload);
        assertEquals(SessionData.site() + "/media/1001.png", lastDownload()[0]);
        // Story files go to StorySaverIG under public Downloads and are named owner_mediaId. This
        // image's URL ends in .png, but the file gets .jpg.
        assertTrue(lastDownload()[1].endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/StorySaverIG/alice_1001.jpg"));
        assertEquals("Started download alice_1001.jpg", ShadowToast.getTextOfLatestToast());
        // One download counts one action, so adCounter goes from 0 to 1. That is below the third
        // action, which shows the interstitial.
        assertEquals(1, activity.adCounter);

        Site.tapRow(stories, R.id.rvStories, 1, R.id.btnDownload);
        assertEquals(SessionData.site() + "/media/1002.mp4", lastDownload()[0]);
        // A video keeps its .mp4 extension.
        assertTrue(lastDownload()[1].endsWith("/StorySaverIG/alice_1002.mp4"));

        // This is item row 1 of the first highlight. Highlight files go to HighlightSaverIG and
        // use the highlight's title, not the owner, as the prefix.
        Site.tapRow(highlight(stories, 0, 2), R.id.rvDetailHighlights, 1, R.id.btnDownload);
        assertEquals(SessionData.site() + "/media/5102.mp4", lastDownload()[0]);
        assertTrue(lastDownload()[1].endsWith("/HighlightSaverIG/Travel_5102.mp4"));
        assertEquals("Started download Travel_5102.mp4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repostSavesThenSharesTheFileFromTheFolderOfItsDialog() {
        View stories = aliceStories();
        Site.tapRow(stories, R.id.rvStories, 0, R.id.btnRepost);
        assertEquals(1, activity.adCounter);
        // Tapping Repost before Save shows a hint instead of sharing.
        Site.click(activity, RepostDialog.class, R.id.btnRepost);
        assertEquals("Please follow the steps", ShadowToast.getTextOfLatestToast());

        Site.click(activity, RepostDialog.class, R.id.btnSave);
        assertEquals("Please wait until the download finishes", ShadowToast.getTextOfLatestToast());
        // The dialog picks the file name, so the test reads it back to check the destination and
        // later the shared URI.
        String fileName = ((RepostDialog) DialogHelper.INSTANCE.findDialog(activity, "RepostDialog")).getFileName();
        assertEquals(SessionData.site() + "/media/1001.png", lastDownload()[0]);
        assertTrue(lastDownload()[1].endsWith("/StorySaverIGRepost/" + fileName));
        Site.click(activity, RepostDialog.class, R.id.btnRepost);
        // The request is queued but no file exists yet, so Repost still asks the user to wait.
        assertEquals("The download has not finished yet, please wait and try again", ShadowToast.getTextOfLatestToast());

        File file = new File(lastDownload()[1]);
        assertTrue(file.getParentFile().isDirectory());
        try {
            // Once a file exists at the queued destination, the next Repost goes on to share it.
            assertTrue(file.createNewFile());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // As on a device, the public Downloads folder lies inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(file.getParentFile().getParentFile().getParentFile().toPath());
        Site.click(activity, RepostDialog.class, R.id.btnRepost);
        // The share comes wrapped in a chooser, and EXTRA_INTENT holds the ACTION_SEND itself.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI maps the file under the provider's downloads root, folder then file
        // name. The read grant lets the receiving app open it.
        assertEquals("content://dralara.instastorysave.ig.fileprovider/downloads/StorySaverIGRepost/" + fileName, shared.toString());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        activity.onBackPressed();
        // Back closes the repost dialog, and the owner's dialog stays for the next tap.
        assertNull(Site.dialog(activity, RepostDialog.class));
        Site.tapRow(highlight(stories, 0, 2), R.id.rvDetailHighlights, 1, R.id.btnRepost);
        Site.click(activity, RepostDialog.class, R.id.btnSave);
        assertEquals(SessionData.site() + "/media/5102.mp4", lastDownload()[0]);
        // Reposting a highlight item uses the HighlightSaverIGRepost folder instead.
        assertTrue(lastDownload()[1].endsWith("/HighlightSaverIGRepost/"
                + ((RepostDialog) DialogHelper.INSTANCE.findDialog(activity, "RepostDialog")).getFileName()));
    }

    @Test
    public void openDialogsComeBackWithTheirDataWhenTheActivityIsRecreated() {
        View stories = aliceStories();
        Site.tapRow(highlight(stories, 0, 2), R.id.rvDetailHighlights, 1, R.id.btnRepost);
        Site.click(activity, RepostDialog.class, R.id.btnSave);
        // recreate rebuilds the activity as a rotation does. The returned instance replaces the
        // field.
        activity = Site.controller.recreate().get();
        Site.click(activity, RepostDialog.class, R.id.btnRepost);
        // The restored repost dialog still knows its queued download, so Repost asks the user to
        // wait as before.
        assertEquals("The download has not finished yet, please wait and try again", ShadowToast.getTextOfLatestToast());
        assertEquals("@alice", ((TextView) Site.dialog(activity, StoryHighlightsDialog.class).findViewById(R.id.tvUsername)).getText().toString());
        RecyclerView items = Site.dialog(activity, HighlightDetailDialog.class).findViewById(R.id.rvDetailHighlights);
        // The restored detail dialog shows its title and its two items again.
        Site.waitFor(() -> items.getAdapter().getItemCount() == 2);
        assertEquals("Travel by @alice", ((TextView) Site.dialog(activity, HighlightDetailDialog.class).findViewById(R.id.tvTitleHighlight)).getText().toString());
        Site.click(activity, RepostDialog.class, R.id.btnSave);
        assertEquals(SessionData.site() + "/media/5102.mp4", lastDownload()[0]);
        // A second Save queues the same source again. The new file name is not read back, so only
        // its folder and extension are checked.
        assertTrue(lastDownload()[1].endsWith(".mp4") && lastDownload()[1].contains("/HighlightSaverIGRepost/"));
    }

    @Test
    public void closeButtonsRemoveTheirDialogAndBackDependsOnTheScreen() {
        View stories = aliceStories();
        activity.onBackPressed();
        // Pressing Back while the owner's dialog is open leaves it showing.
        assertNotNull(Site.dialog(activity, StoryHighlightsDialog.class));

        highlight(stories, 0, 2);
        activity.onBackPressed();
        // The detail dialog also stays open on Back, and its Close button removes it.
        assertNotNull(Site.dialog(activity, HighlightDetailDialog.class));
        Site.click(activity, HighlightDetailDialog.class, R.id.btnClose);
        assertNull(Site.dialog(activity, HighlightDetailDialog.class));
        View food = highlight(stories, 1, 1);
        // The second highlight has one item. Its title line joins the title and the owner.
        assertEquals("Food by @alice", ((TextView) food.findViewById(R.id.tvTitleHighlight)).getText().toString());
        Site.click(activity, HighlightDetailDialog.class, R.id.btnClose);

        Site.click(activity, StoryHighlightsDialog.class, R.id.btnClose);
        assertNull(Site.dialog(activity, StoryHighlightsDialog.class));

        android.app.AlertDialog loading = DialogHelper.INSTANCE.showLoadingDialog(activity);
        activity.onBackPressed();
        // Pressing Back while the loading dialog shows does not finish the activity.
        assertFalse(activity.isFinishing());
        loading.dismiss();

        shadowOf(activity).clickMenuItem(R.id.action_login_to_ig);
        WebView webView = Site.dialog(activity, BrowserFragment.class).findViewById(R.id.webView);
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // When the WebView has history, Back calls goBack exactly once.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        Site.click(activity, BrowserFragment.class, R.id.btnClose);

        shadowOf(activity).clickMenuItem(R.id.action_more);
        assertNotNull(Site.dialog(activity, HomeFragment.class));
        activity.onBackPressed();
        // Back closes the about screen first. The Back after it, with nothing open, finishes the
        // activity.
        assertNull(Site.dialog(activity, HomeFragment.class));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAboutScreenShowsTheVersionAndOpensMailStoreAndWebPages() {
        activity = Site.start();
        shadowOf(activity).clickMenuItem(R.id.action_more);
        assertEquals("Version 1.0", ((TextView) Site.dialog(activity, HomeFragment.class).findViewById(R.id.tvVersion)).getText().toString());

        Site.click(activity, HomeFragment.class, R.id.btnContactUs);
        // The mail intent comes wrapped in a chooser, so the ACTION_SENDTO is read from
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer%40mail.example?subject=StorySaver%20for%20Instagram", mail.getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=dralara.instastorysave.ig"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With activity checking on, starting an intent that nothing resolves throws. Only the
        // store web page is made resolvable here, so the market link fails and the web page opens.
        // With checking off, the market link, which is tried first, starts.
        shadowOf(activity.getApplication()).checkActivities(true);
        Site.click(activity, HomeFragment.class, R.id.btnRateApp);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity.getApplication()).checkActivities(false);
        Site.click(activity, HomeFragment.class, R.id.btnRateApp);
        assertEquals("market://details?id=dralara.instastorysave.ig", shadowOf(activity).getNextStartedActivity().getDataString());

        Site.click(activity, HomeFragment.class, R.id.btnMoreApp);
        // More apps opens the developer's page through a market link.
        assertEquals("market://developer?id=Example+Developer", shadowOf(activity).getNextStartedActivity().getDataString());
        Site.click(activity, HomeFragment.class, R.id.btnTryOurTool);
        // Like the mail intent, the tool page comes wrapped in a chooser.
        Intent page = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.developer.example/2019/04/super-automation-for-instagram.html", page.getDataString());
    }

    @Test
    public void everyThirdCountedActionAndEachFinishedLoadShowTheInterstitial() {
        activity = Site.start();
        activity.onActionCounted();
        activity.onActionCounted();
        Site.idle();
        // Two counted actions are below the threshold, so no interstitial is shown.
        assertEquals(0, shown());
        activity.onActionCounted();
        Site.idle();
        assertEquals(1, shown());
        // The third action shows the interstitial and resets adCounter to 0.
        assertEquals(0, activity.adCounter);

        activity.onShowAd();
        Site.idle();
        // onShowAd shows the interstitial directly, whatever the counter holds.
        assertEquals(2, shown());
    }

    private static int shown() {
        // Counts the log lines under the InterstitialAd tag, which these tests take as one per
        // display.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }
}
