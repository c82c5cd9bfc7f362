package app.highlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import dralara.instastorysave.ig.MainActivity;
import dralara.instastorysave.ig.R;
import site.SiteServer;

/** Test helper: the site stand-in, a fresh session, the host's part of a start, and waiting. */
public final class Site {
    private static SiteServer server;

    /** Points site.url at the stand-in and clears what earlier tests left in the app's statics. */
    public static void reset() throws Exception {
        if (server == null) {
            server = SiteServer.start();
        }
        System.setProperty("site.url", server.url());
        SessionData.userAgent = "";
        SessionData.cookies = "";
        SessionData.queryHash = "";
        Field tags = DialogHelper.class.getDeclaredField("tagStack");
        tags.setAccessible(true);
        ((List<?>) tags.get(null)).clear();
        CookieManager.getInstance().removeAllCookies(null);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** The controller of the newest started activity, to recreate it as a rotation does. */
    public static ActivityController<MainActivity> controller;

    public static MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Signs in as a user would: Login, the site's session cookie (the host's part), Close. */
    public static MainActivity signedIn() {
        MainActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_login_to_ig);
        idle();
        CookieManager.getInstance().setCookie(SessionData.site(), "sessionid=alice");
        click(activity, BrowserFragment.class, R.id.btnClose);
        waitFor(() -> !activity.results.isEmpty());
        return activity;
    }

    /** Opens alice's account, the first row of the signed-in list, and waits for her two highlights. */
    public static View aliceHighlights(MainActivity activity) {
        tapRow(activity.findViewById(android.R.id.content), R.id.rvContentResult, 0, 0);
        View owner = dialog(activity, StoryHighlightsDialog.class);
        RecyclerView highlights = owner.findViewById(R.id.rvHighlights);
        waitFor(() -> highlights.getAdapter().getItemCount() == 2);
        return owner;
    }

    /** Taps the view with this id inside the dialog of this class. */
    public static void click(MainActivity activity, Class<?> dialog, int id) {
        dialog(activity, dialog).findViewById(id).performClick();
        idle();
    }

    /** The dialog of this class as the user sees it, after the main looper has idled. */
    public static View dialog(MainActivity activity, Class<?> dialog) {
        idle();
        DialogFragment fragment = DialogHelper.INSTANCE.findDialog(activity, dialog.getSimpleName());
        return fragment == null || fragment.isHidden() ? null : fragment.getView();
    }

    /** Taps row number position of the list with this id inside root. */
    public static void tapRow(View root, int list, int position, int id) {
        RecyclerView recyclerView = root.findViewById(list);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 480, 2000);
        View row = recyclerView.findViewHolderForAdapterPosition(position).itemView;
        (id == 0 ? row : row.findViewById(id)).performClick();
        idle();
    }

    /** The text of the snackbar now showing. */
    public static String snackbar(MainActivity activity) {
        idle();
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
