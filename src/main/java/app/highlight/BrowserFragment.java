/*
 * Shows a dialog whose WebView opens the site's login page so the user can sign in there. While
 * the view is built, the WebView's user agent is written to SessionData. The close button hands
 * DialogHelper a callback that copies the site's cookie string into SessionData and then calls
 * hostListener.onFetchStories. The relogin button only reloads the login page. onAttach has to
 * succeed first, because the close callback relies on hostListener.
 */
package app.highlight;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

import dralara.instastorysave.ig.R;

/**
 * Login dialog. On close it copies the site's cookies and the WebView user agent into SessionData,
 * then notifies the host through hostListener.
 */
public final class BrowserFragment extends DialogFragment {

    /**
     * Shared creator. newInstance only calls the no-argument constructor, so this dialog takes no
     * arguments.
     */
    public static final Factory factory = new Factory(null);

    /**
     * Set in onCreateView and returned by getWebView, so it is null until the view exists.
     */
    public WebView webView;
    public HostListener hostListener;

    /**
     * Nothing in the shown code fills this map. onDestroyView only clears it when it is not null.
     */
    public HashMap viewCache;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.dialog_web_view, group, false);
        webView = (WebView) view.findViewById(R.id.webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // LoginWebViewClient loads each link inside this same WebView instead of passing it to
        // another app.
        webView.setWebViewClient(new LoginWebViewClient());
        // The address is the site root from SessionData plus /accounts/login/. The relogin button
        // loads the same address.
        webView.loadUrl(SessionData.site() + "/accounts/login/");

        // The settings are read again after loading starts. A null settings object or user-agent
        // string stops view creation with a NullPointerException, so null is never stored in
        // SessionData.
        WebSettings currentSettings = webView.getSettings();
        String userAgent;
        if (currentSettings != null) {
            userAgent = currentSettings.getUserAgentString();
        } else {
            userAgent = null;
        }

        if (userAgent == null) {
            throw new NullPointerException();
        }

        // Overwritten on every view creation, so SessionData keeps the agent of the most recently
        // built WebView.
        SessionData.userAgent = userAgent;
        Button closeButton = (Button) view.findViewById(R.id.btnClose);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // getActivity is null once the fragment is detached, so a click in that state
                    // fails here.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        throw new NullPointerException();
                    }

                    // The dialog is named to DialogHelper by its simple class name,
                    // BrowserFragment.
                    String simpleName = BrowserFragment.this.getClass().getSimpleName();
                    // Stores the login cookies once the dialog is closed
                    DialogHelper.INSTANCE.hideDialog(activity, simpleName, new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            CookieManager cookieManager = CookieManager.getInstance();
                            if (cookieManager != null) {
                                // getCookie gives the cookie string stored for the site root, or
                                // null if there is none. Null becomes an empty string, so this
                                // step never leaves SessionData.cookies null.
                                String cookie = cookieManager.getCookie(SessionData.site());
                                String cookies = cookie;
                                if (cookie == null) {
                                    cookies = "";
                                }

                                SessionData.cookies = cookies;

                                Log.i("debugaes", "Session cookies updated");
                            }
                            // This runs even when CookieManager was unavailable, in which case
                            // SessionData.cookies keeps its previous value.
                            if (hostListener != null) {
                                hostListener.onFetchStories();
                            }
                            return Unit.INSTANCE;
                        }
                    });
                }
            });
        }

        Button reloginButton = (Button) view.findViewById(R.id.btnRelogin);
        if (reloginButton != null) {
            reloginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // This only reloads the page. The stored cookies and SessionData are left as
                    // they are.
                    BrowserFragment.this.getWebView().loadUrl(SessionData.site() + "/accounts/login/");
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    public final WebView getWebView() {
        return webView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement HostListener. Any other host fails at attach
        // with ClassCastException.
        if(context instanceof HostListener){
             hostListener = (HostListener) context;
        }
        else{
            hostListener = null;
        }
        if(hostListener==null){
            throw new ClassCastException(context + " must implement HostListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestWindowFeature has to run before the dialog's content is set. DialogFragment sets
        // it after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public static final class Factory {
        public final BrowserFragment newInstance() {
            return new BrowserFragment();
        }

        /**
         * The marker is ignored, and callers pass null.
         */
        public Factory(DefaultConstructorMarker marker) {
        }
    }

}
