/*
 * Sends a click from one of HomeFragment's dialog buttons to a HomeFragment action chosen by kind.
 * Kind 0 starts an email, 1 opens the developer's store page and 2 opens a fixed web page. For
 * every kind, target must be a HomeFragment.
 */
package app.highlight;

import android.view.View;

public final class AboutDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View it) {
        switch(this.kind) {
            case 0:
                // Mask 2 tells sendEmailDefault to replace the null address with its built-in one.
                HomeFragment.sendEmailDefault((HomeFragment)this.target, "StorySaver for Instagram",null, 2);
                break;
            case 1:
                HomeFragment.openDeveloperStoreDefault((HomeFragment)this.target,null,1);
                break;
            case 2:
                ((HomeFragment)this.target).openUrl("https://www.developer.example/2019/04/super-automation-for-instagram.html");
                break;
            default:
                // Any other kind ends in a NullPointerException, because throwing null raises one.
                throw null;
        }

    }

    public AboutDialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
