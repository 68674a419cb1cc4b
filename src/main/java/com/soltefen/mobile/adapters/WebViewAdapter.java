package com.soltefen.mobile.adapters;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltefen.mobile.TaskRegistrar;
import com.soltefen.mobile.TaskRunner;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.exceptions.SdkRuntimeException;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.webview.WebViewClientAccessor;
import com.soltefen.mobile.capture.EventContext;
import com.soltefen.mobile.capture.LoggingWebViewClient;
import com.soltefen.mobile.capture.DomEventRecord;
import com.soltefen.mobile.capture.JsonHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs a logging WebViewClient and a JavaScript bridge on each WebView, so page events reach
 * the event dispatcher.
 */
public final class WebViewAdapter extends ViewAdapter {

    public static final Logger logger = LoggerFactory.getLogger(WebViewAdapter.class);
    public final TaskRegistrar taskRegistrar;
    public final EventContext bridgeDispatcher;
    public final AtomicInteger webViewState;
    public final ArrayList adaptedWebViews;

    public WebViewAdapter(EventContext bridgeDispatcher, TaskRegistrar taskRegistrar) {
        super(WebView.class);
        this.taskRegistrar = taskRegistrar;
        this.bridgeDispatcher = bridgeDispatcher;
        adaptedWebViews = new ArrayList();
        // The state holder starts at 0.
        webViewState = new AtomicInteger(0);
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public boolean adapt(final View candidate) {
        WebView webView = (WebView) candidate;
        logger.log('d', "Adapting webView %s", "");
        // Views are tracked by boxed hashCode, so a WebView is set up at most once; a different
        // view with the same hash is skipped.
        if (adaptedWebViews.contains(webView.hashCode())) {
            logger.log('d', "already adapted");
            return false;
        }
        // Recorded before the task runs, so a second call before scheduling completes still
        // returns false.
        adaptedWebViews.add(webView.hashCode());
        // Setup is deferred to the task registrar instead of run inline.
        TaskRunner.Task task = new TaskRunner.Task() {
            @Override
            public void execute() {
                WebView webView = (WebView) candidate;
                WebViewClient internalWebViewClient = null;
                try {
                    internalWebViewClient = WebViewClientAccessor.getWebViewClient(webView);
                } catch (SdkRuntimeException e) {
                    // On failure the delegate stays null and the logging client is installed
                    // without an app client to forward to.
                    logger.log('e', "exception %s when trying to get internal webview client", e.getMessage());
                }
                LoggingWebViewClient newWebViewClient = new LoggingWebViewClient();
                // The app's existing client becomes the delegate, so its page callbacks are kept.
                newWebViewClient.delegate = internalWebViewClient;
                webView.setWebViewClient(newWebViewClient);
                logger.log('d', "added WebViewClient");
                // Page scripts reach onEvent through the name eyeViewJsBridge; renaming it breaks
                // the page side.
                webView.addJavascriptInterface(new JsBridge(webView, bridgeDispatcher), "eyeViewJsBridge");
                logger.log('d', "%s Bridge added to webview %d", "eyeViewJsBridge", webView.hashCode());
            }
        };
        taskRegistrar.schedule(task);
        return true;
    }

    public final class JsBridge {
        /**
         * Held weakly so the JavaScript bridge does not keep a destroyed WebView alive; events
         * arriving after collection are dropped.
         */
        public final WeakReference<WebView> viewRef;
        public final EventContext dispatcher;

        public JsBridge(WebView webView, EventContext dispatcher) {
            this.viewRef = new WeakReference<>(webView);
            this.dispatcher = dispatcher;
        }

        /**
         * Called from JavaScript with a JSON event; null input or a collected view dispatches
         * nothing.
         */
        @JavascriptInterface
        public void onEvent(String eventString) {
            if (eventString == null) {
                return;
            }
            final View view = viewRef.get();
            if (view != null) {
                DomEventRecord event;
                try {
                    JSONObject object = new JSONObject(eventString);
                    String className = JsonHelper.getString(object, "className");
                    String actionName = JsonHelper.getString(object, "action");
                    ActionType action;
                    try {
                        action = ActionType.valueOf(actionName);
                    } catch (IllegalArgumentException e) {
                        // unknown actions are reported as non-native with their original name
                        ActionType.NonNative.description = actionName;
                        action = ActionType.NonNative;
                    }
                    String input = JsonHelper.getString(object, "input");
                    String visualName = JsonHelper.getString(object, "visualName");
                    String identifier = JsonHelper.getString(object, "identifier");
                    // A missing timestamp throws JSONException, so the event is logged as
                    // unparseable and dropped.
                    long timestamp = object.getLong("timestamp");
                    String beaconValue = JsonHelper.getString(object, "beaconValue");
                    JsonHelper.getPoint(object, "documentSize");
                    JsonHelper.getString(object, "url");
                    boolean isSensitive = object.optBoolean("isSensitive");
                    if (object.has("actionData")) {
                        JSONObject actionData = object.getJSONObject("actionData");
                        Point start = JsonHelper.getPoint(actionData, "start");
                        JsonHelper.getPoint(actionData, "end");
                        // Only the start point of actionData is passed on; the end point is read
                        // but not kept.
                        event = new DomEventRecord(className, action, identifier, visualName, input, timestamp, beaconValue, isSensitive, start);
                    } else {
                        event = new DomEventRecord(className, action, identifier, visualName, input, timestamp, beaconValue, isSensitive, null);
                    }
                } catch (JSONException e) {
                    JsonHelper.logger.log('e', "Failed parsing json string exception %s", e.getMessage());
                    event = null;
                }
                Logger contextLogger = EventContext.logger;
                if (event == null) {
                    contextLogger.log('w', "could not parse event %s to object", eventString);
                } else {
                    contextLogger.log('d', "onEvent [webview : %d; event : %s", view.hashCode(), event);
                    ViewState viewState = new ViewState("View");
                    viewState.view = view;
                    // The parsed event travels to listeners under the dom key of the view state.
                    viewState.properties.put("dom", event);
                    dispatcher.config.dispatch(EventDispatcher.EventCategory.WebViewEvent, viewState);
                }
            }
        }
    }
}
