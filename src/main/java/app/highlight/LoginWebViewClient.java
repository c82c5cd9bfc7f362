/*
 * Keeps link navigation inside the WebView: each non-null URL is loaded in the same view and
 * reported as handled.
 */
package app.highlight;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LoginWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && view != null) {
            view.loadUrl(url);
        }

        return true;
    }
}
