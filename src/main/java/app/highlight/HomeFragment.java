/*
 * Shows a dialog with the app's version label and buttons to email the developer, rate this app,
 * see the developer's other apps and open a tool web page. onCreateView reads this app's package
 * info and wires the buttons. Three of them go through AboutDialogClickListener, which calls back
 * into this fragment. The two store openers first try the market scheme and fall back to the web
 * address when no app can handle it. openUrl and sendEmail show a chooser and do nothing when no
 * app can handle the request.
 */
package app.highlight;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;

import dralara.instastorysave.ig.R;

public final class HomeFragment extends DialogFragment {

    public static final Factory factory = new Factory(null);

    public HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle){
        try {
            View view = inflater.inflate(R.layout.dialog_more, group, false);
            FragmentActivity activity = getActivity();
            if (activity == null) {
                throw new NullPointerException();
            }

            PackageManager packageManager = activity.getPackageManager();
            activity = getActivity();
            if (activity == null) {
                throw new NullPointerException();
            }

            // Looks up this app's own package. Its checked NameNotFoundException is rethrown
            // unchecked below.
            final PackageInfo pInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            final String packageName = pInfo.packageName;
            // Fills the version string resource with versionName as its only argument.
            final String versionName = getString(R.string.version, new Object[]{pInfo.versionName});
            Button button = (Button) view.findViewById(R.id.btnContactUs);
            if (button != null) {
                // Kind 0 is the email action, with this fragment as the listener's target.
                button.setOnClickListener(new AboutDialogClickListener(0, this));
            }

            button = (Button) view.findViewById(R.id.btnRateApp);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // Uses the package name read above, which the listener captures as a final
                        // local.
                        HomeFragment.this.openPlayStoreListing(packageName);
                    }
                });
            }

            button = (Button) view.findViewById(R.id.btnMoreApp);
            if (button != null) {
                button.setOnClickListener(new AboutDialogClickListener(1, this));
            }

            button = (Button) view.findViewById(R.id.btnTryOurTool);
            if (button != null) {
                button.setOnClickListener(new AboutDialogClickListener(2, this));
            }

            View tvVersion = view.findViewById(R.id.tvVersion);
            ((TextView) tvVersion).setText(versionName);
            return view;
        } catch (PackageManager.NameNotFoundException e) {
            // sneakyThrow never returns. The throw statement only lets this path end without
            // returning a view.
            throw sneakyThrow(e);
        }
    }

    public final void openDeveloperStore(String devId) {
        try {
            // Tries the store app through the market scheme first. If no activity handles it, the
            // same developer page is opened over http, and a failure there is not caught.
            Uri marketUri = Uri.parse("market://developer?id=" + devId);
            this.startActivity(new Intent("android.intent.action.VIEW", marketUri));
        } catch (ActivityNotFoundException e) {
            Uri webUri = Uri.parse("http://play.google.com/store/apps/developer?id=" + devId);
            this.startActivity(new Intent("android.intent.action.VIEW", webUri));
        }
    }

    /**
     * When bit 1 of mask is set, devId is replaced by the built-in id whatever was passed; with
     * mask 0 it is used as given. AboutDialogClickListener calls this with null and mask 1.
     */
    public static void openDeveloperStoreDefault(HomeFragment fragment, String devId,int mask){
        if((mask & 1) != 0){
            devId="Example+Developer";
        }

        fragment.openDeveloperStore(devId);
    }

    public final void openPlayStoreListing(String packageName) {
        try {
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            this.startActivity(new Intent("android.intent.action.VIEW", marketUri));
        } catch (ActivityNotFoundException e) {
            Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
            this.startActivity(new Intent("android.intent.action.VIEW", webUri));
        }
    }

    public final void openUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // The user picks the app from a chooser. If nothing can open the URL, the exception is
            // swallowed and nothing happens.
            startActivity(Intent.createChooser(intent, getString(R.string.open_with)));
        } catch (ActivityNotFoundException e) {
        }
    }

    public final void sendEmail(String subject, String email) {
        try {
            // Both parts are percent-encoded. For example, the subject "A B" becomes "A%20B" in
            // the mailto URI.
            Uri uri = Uri.parse("mailto:" + Uri.encode(email) + "?subject=" + Uri.encode(subject));
            Intent intent = new Intent("android.intent.action.SENDTO", uri);
            startActivity(Intent.createChooser(intent, getString(R.string.send_mail)));
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void sendEmailDefault(HomeFragment fragment,String subject, String email, int mask){
        // Bit 2 of mask replaces email with the built-in address. subject is always used as given.
        if((mask & 2) != 0){
            email = "developer@mail.example";
        }

        fragment.sendEmail(subject,email);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Factory {
        public final HomeFragment newInstance() {
            return new HomeFragment();
        }

        /**
         * The marker is ignored, and callers pass null.
         */
        public Factory(DefaultConstructorMarker marker) {
        }
    }
}
