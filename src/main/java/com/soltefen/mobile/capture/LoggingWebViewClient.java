/*
 * Wraps an optional WebViewClient: each overridden callback writes a debug log line, then forwards
 * the same arguments to the delegate. When no delegate is set, callbacks that return a value fall
 * back to null or false, which lets the WebView handle the load or request itself. onPageFinished
 * also injects a script loader into the finished page before forwarding.
 */
package com.soltefen.mobile.capture;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * Our Built in {@link WebViewClient} to log load events.
 */
public final class LoggingWebViewClient extends WebViewClient {

    public final static Logger logger = LoggerFactory.getLogger(LoggingWebViewClient.class);

    /**
     * Assigned from outside the class. Null is allowed and reduces the overrides to logging plus
     * default return values.
     */
    public WebViewClient delegate;

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        logger.log('d', "doUpdateVisitedHistory %s", url);
        if (delegate != null) {
            delegate.doUpdateVisitedHistory(view, url, isReload);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        logger.log('d', "onFormResubmission");
        if (delegate != null) {
            delegate.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        logger.log('d', "onLoadResource %s", url);
        if (delegate != null) {
            delegate.onLoadResource(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        logger.log('d', "onPageFinished %s", url);
        // Loads a javascript: URL that creates a script element with id _cls_detector and the
        // relative src js/detector-android.js, appends it to the page's head element and stores
        // its config object as window._config. The relative src resolves against the URL of the
        // page that just finished.
        if(view != null) {
            view.loadUrl("" +
                    "javascript: (function(e,t){" +
                    "var c={detectionScriptURI:\"js/detector-android.js\", debugMode : true}," +
                    "d=t.createElement(\"script\");" +
                    "d.src=c.detectionScriptURI," +
                    "d.type=\"text/javascript\"," +
                    "d.id=\"_cls_detector\";" +
                    "var i=t.getElementsByTagName(\"head\")[0];" +
                    "i.appendChild(d),e._config=c" +
                    "}" +
                    "(window,document));");
        }
        // The delegate is notified only after the injection has been queued on the view.
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        logger.log('d', "onPageStarted %s", url);
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        }
    }

    @Override
    @TargetApi(21)
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        logger.log('d', "onReceivedClientCertRequest");
        if (delegate != null) {
            delegate.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        logger.log('d', "onReceivedError [errorCode : %d; description : %s; failingUrl : %s]", errorCode, description, failingUrl);
        if (delegate != null) {
            delegate.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        logger.log('d', "onReceivedHttpAuthRequest [host : %s; realm : %s]", host, realm);
        if (delegate != null) {
            delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        logger.log('d', "onReceivedLoginRequest [realm %s; account : %s; args : %s]", realm, account, args);
        if (delegate != null) {
            delegate.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    /**
     * Unlike the other callbacks, this one writes no log line; it only forwards when a delegate
     * exists.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (delegate != null) {
            delegate.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        logger.log('d', "onScaleChanged");
        if (delegate != null) {
            delegate.onScaleChanged(view, oldScale, newScale);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        logger.log('d', "onTooManyRedirects");
        if (delegate != null) {
            delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        logger.log('d', "onUnhandledKeyEvent");
        if (delegate != null) {
            delegate.onUnhandledKeyEvent(view, event);
        }
    }

    /**
     * Request-object variant, annotated for API 21. It logs without the URL and, like the String
     * overload below, returns the delegate's response or null; null makes the WebView load the
     * resource itself.
     */
    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        logger.log('d', "shouldInterceptRequest");
        if (delegate != null) {
            return delegate.shouldInterceptRequest(view, request);
        }
        return null;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        logger.log('d', "shouldInterceptRequest %s", url);
        if (delegate != null) {
            return delegate.shouldInterceptRequest(view, url);
        }
        return null;
    }

    /**
     * Returning false when there is no delegate leaves the key event to the WebView.
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        logger.log('d', "shouldOverrideKeyEvent");
        if (delegate != null) {
            return delegate.shouldOverrideKeyEvent(view, event);
        }
        return false;
    }

    /**
     * Returning false when there is no delegate lets the WebView load the URL itself instead of
     * treating it as handled.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        logger.log('d', "shouldOverrideUrlLoading %s", url);
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, url);
        }
        return false;
    }
}
