/*
 * Handles the outcome of a single runtime permission request made through Dexter. A grant runs
 * successCallback. A rationale request just continues the request without showing anything. A
 * denial shows an AlertDialog with title and message. That dialog offers Settings and Cancel when
 * the denial is permanent or the response is missing, and only OK otherwise; Cancel and OK only
 * dismiss it.
 */
package app.highlight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import kotlin.jvm.functions.Function0;

import dralara.instastorysave.ig.R;

public final class PermissionDialogListener implements PermissionListener {
    public final Function0<?> successCallback;
    public final FragmentActivity activity;
    public final String title;
    public final String message;

    public PermissionDialogListener(Function0<?> successCallback, FragmentActivity activity, String title, String message) {
        this.successCallback = successCallback;
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        successCallback.invoke();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        if (token != null) {
            token.continuePermissionRequest();
        }

    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        // A null response counts as permanent, so the dialog still offers the way to Settings.
        boolean permanentlyDenied = false;
        if (response != null) {
            if (response.isPermanentlyDenied()) {
                permanentlyDenied = true;
            }
        } else {
            permanentlyDenied = true;
        }

        Dialog dialog = (permanentlyDenied ? (new AlertDialog.Builder(activity)).setTitle(title).setMessage(message).setPositiveButton(activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Opens this app's own page in system settings, addressed by a package: URI built
                // from the activity's package name, with request code 0.
                activity.startActivityForResult((new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")).setData(Uri.fromParts("package", activity.getPackageName(), null)), 0);
            }
        }).setNegativeButton(android.R.string.cancel, DismissClickListener.cancelListener) : (new AlertDialog.Builder(activity)).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, DismissClickListener.okListener)).create();

        dialog.show();  }

}
