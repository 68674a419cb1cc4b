package com.soltefen.mobile;

import android.webkit.WebView;

import com.soltefen.mobile.exceptions.a;

import java.util.Map;

/**
 * The SDK's public facade, called by the app: custom events and WebView tracking.
 * The started SDK (Agent.start) installs the recorder; until then c(WebView) throws {@link a}.
 */
public final class c_2 {

    /**
     * What the started SDK does for the facade.
     */
    public interface Recorder {

        void sendCustomEvent(String name, Map<String, String> parameters);

        void trackWebView(WebView webView);
    }

    public static volatile Recorder recorder;

    private c_2() {
    }

    /**
     * Reports a custom event with its parameters. Before the SDK is started the event is dropped
     * (the app reports login events whether or not recording is on).
     */
    public static void a(String name, Map<String, String> parameters) throws a {
        if (name == null) {
            throw new a("event name is null");
        }
        Recorder current = recorder;
        if (current != null) {
            current.sendCustomEvent(name, parameters);
        }
    }

    /**
     * Records the events of a WebView's page through its JavaScript bridge.
     */
    public static void c(WebView webView) throws a {
        if (webView == null) {
            throw new a("WebView is null");
        }
        started().trackWebView(webView);
    }

    private static Recorder started() throws a {
        Recorder current = recorder;
        if (current == null) {
            throw new a("Soltefen SDK is not started");
        }
        return current;
    }
}
