package com.soltefen.mobile;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.util.SdkUtils;

import java.lang.ref.WeakReference;

/**
 * Starts the SDK: the app calls {@link #start(Application, String, String)} with the report
 * server's URL and its application id.
 */
public final class Agent {

    public static volatile AgentContext context;

    private Agent() {
    }

    public static synchronized AgentContext start(Application application, String reportUrl, String appId) {
        if (context == null) {
            SdkUtils.appContext = new WeakReference<Context>(application);
            AgentContext started = new AgentContext(application, reportUrl, appId);
            started.start();
            context = started;
            c_2.recorder = started;
        }
        return context;
    }

    public static void trackWebView(View view) {
        AgentContext started = context;
        if (started != null && view instanceof WebView) {
            started.trackWebView((WebView) view);
        }
    }
}
