package com.soltefen.mobile.webview;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.exceptions.SdkRuntimeException;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.logging.Logger;

import java.lang.reflect.Field;

/**
 * Reads the WebViewClient currently installed on a WebView: from API 26 through
 * WebView.getWebViewClient(), before it by walking private framework fields: WebView.mProvider,
 * then the Chromium provider's mContentsClientAdapter, then the adapter's mWebViewClient.
 */
public final class WebViewClientAccessor {

    public static final Logger logger = LoggerFactory.getLogger(WebViewClientAccessor.class);

    public static Field providerField;
    public static Field adapterField;
    public static Field webViewClientField;
    /**
     * Set only after all three fields resolve; if any lookup fails it stays false and every
     * getWebViewClient call throws.
     */
    public static boolean reflectionReady = false;

    /*
        Ensure we are initialized when the class is loaded.
     */
    static {
        // The context class loader is used because the Chromium classes are looked up by name and
        // may not be visible from this class's own loader.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        initReflection(classLoader);
    }

    /**
     * Throws SdkRuntimeException when reflection is not ready or any field read fails; returns
     * null when no real client is installed.
     */
    public static WebViewClient getWebViewClient(WebView webView) {
        // From API 26 the WebView gives its client (the Chromium classes sit in the WebView
        // package's own class loader there, out of reach of the lookups below)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return webView.getWebViewClient();
        }
        if (!reflectionReady) {
            throw new SdkRuntimeException("Failed to initialize WebView internals reflection fields");
        }
        try {
            Object provider = providerField.get(webView);
            Object webViewClientAdapter = adapterField.get(provider);
            Object o = webViewClientField.get(webViewClientAdapter);
            // A placeholder client means no client was set
            if (o != null && o.getClass().getSimpleName().equals("NullWebViewClient")) {
                return null;
            }else{
                // The field may also hold null, which is returned as is.
                return (WebViewClient) o;
            }
        } catch (Exception e) {
            // Only the message is kept, so the original exception and its stack trace are lost.
            throw new SdkRuntimeException(e.getMessage());
        }
    }

    public static void initReflection(ClassLoader loader) {
        try {
            // Fetch fields and allow access
            providerField = WebView.class.getDeclaredField("mProvider");
            providerField.setAccessible(true);

            // Passing false to Class.forName looks the class up without running its static
            // initializers.
            adapterField = Class.forName("com.android.webview.chromium.WebViewChromium", false, loader).getDeclaredField("mContentsClientAdapter");

            adapterField.setAccessible(true);
            webViewClientField = Class.forName("com.android.webview.chromium.WebViewContentsClientAdapter", false, loader)
                    .getDeclaredField("mWebViewClient");
            webViewClientField.setAccessible(true);
            reflectionReady = true;
        } catch (Exception e) {
            // A failure here is only logged and leaves reflectionReady false.
            logger.log('e', "Failed to initialize webview reflection fields.", e);
        }
    }
}
