package com.soltefen.mobile.capture3;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.TaskRegistrar;
import com.soltefen.mobile.GestureDetails;
import com.soltefen.mobile.GestureSample;
import com.soltefen.mobile.D.ViewTraversal;
import com.soltefen.mobile.D.ViewTraverser;
import com.soltefen.mobile.agent.ServiceConfig;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.view.ViewUtils;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

/**
 * In hybrid mode, drops touch events that land inside a WebView so that touch is not also recorded
 * here.
 */
public final class HybridModeProcessor extends BaseProcessor {

  public static final Logger logger = LoggerFactory.getLogger(HybridModeProcessor.class);

  public final FlutterPluginRecorder pluginUtils;
  public final Boolean hybridMode;
  public final ViewTraverser<View> viewScanner;
  public final TaskRegistrar taskRunner;

  public HybridModeProcessor(ServiceConfig config, FlutterPluginRecorder pluginUtils,
                      TaskRegistrar taskRunner, ViewTraversal.ReverseWalker viewScanner) {
    this.viewScanner = viewScanner;
    // Defaults to false; hybridMode is unboxed in process, so a null config value would throw.
    this.hybridMode = (Boolean) config.getConfigValueOrDefault(Boolean.FALSE, "isHybridMode");
    this.taskRunner = taskRunner;
    this.pluginUtils = pluginUtils;
  }

  @Override
  public final HandleResult process(final EventInfo frame, final EventType eventType) {
    if (eventType == EventType.Crash || eventType == EventType.Debug) {
      return HandleResult.Processed;
    }
    if (hybridMode && pluginUtils != null && frame.attached) {
      final WebViewFinder webViewFinder = new HybridModeProcessor.WebViewFinder(taskRunner);
      viewScanner.walk(frame.anchorView, webViewFinder);
      Rect webViewRect = webViewFinder.bounds;
      // Touch is checked against the frame position first, then against the rounded request and
      // stats sample coordinates. Any hit inside the WebView bounds discards the event.
      if (webViewRect != null && eventType == EventType.Touch) {
        Point touchPoint = frame.position;
        if (touchPoint != null && webViewRect.contains(touchPoint.x, touchPoint.y)) {
          return HandleResult.Discard;
        }
        final GestureSample req = frame.requestInfo;
        final GestureSample stat = frame.stats;
        if (req != null && webViewFinder.bounds.contains(Math.round(((GestureDetails.GestureCoordinates) req).startX), Math.round(((GestureDetails.GestureCoordinates) req).startY))) {
          return HandleResult.Discard;
        } else if (stat != null && webViewFinder.bounds.contains(Math.round(((GestureDetails.GestureCoordinates) stat).startX), Math.round(((GestureDetails.GestureCoordinates) stat).startY))) {
          return HandleResult.Discard;
        }
      }
    }
    return HandleResult.Processed;
  }

  public static final class WebViewFinder extends ViewTraverser.ViewVisitor {
    public Rect bounds;
    public final TaskRegistrar taskRunner;

    public WebViewFinder(TaskRegistrar taskRegistrar) {
      this.taskRunner = taskRegistrar;
    }

    @Override
    public final ViewTraverser.VisitResult visit(View view) {
      if (view instanceof WebView) {
        // start the Web tracking only if a WebView was found
        try {
          taskRunner.schedule(new WebViewTrackingTask(view), 200L);
          bounds = ViewUtils.getVisibleBounds(view);
        } catch (Exception e) {
          logger.logException('e', "error trying to track web view for flutter", e);
        }
        return ViewTraverser.VisitResult.Stop;
      }
      return ViewTraverser.VisitResult.Continue;
    }
  }
}
