/*
 * Dialog button listener whose only action is dismissing the dialog. The two shared instances, for
 * cancel and OK, act the same and differ only in kind.
 */
package app.highlight;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener{
    public static final DismissClickListener cancelListener = new DismissClickListener(0);
    public static final DismissClickListener okListener = new DismissClickListener(1);

    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.kind) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            default:
                // A kind other than 0 or 1 throws a NullPointerException, because throwing null
                // raises one.
                throw null;
        }

    }

    public DismissClickListener(int kind) {
        this.kind = kind;
    }
}
