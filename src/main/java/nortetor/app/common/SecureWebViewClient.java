/*
 * A WebView client that answers HTTP auth requests with credentials the WebView has stored and
 * settles SSL errors by their primary error code.
 */
package nortetor.app.common;

import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SecureWebViewClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // With no usable stored credentials the handler proceeds with these empty values; stored
        // ones replace them only when the handler allows it and exactly two entries come back, and
        // a null entry stops it proceeding.
        String username = "";
        String password = "";
        if (handler.useHttpAuthUsernamePassword() && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }
        if (username != null && password != null) {
            handler.proceed(username, password);
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Only a primary error of -1 lets the load continue; every other code cancels it.
        if (error.getPrimaryError() == -1) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }
}
