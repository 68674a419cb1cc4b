package com.soltefen.mobile.capture3;

import android.os.Handler;
import android.util.TypedValue;
import android.view.View;

import com.soltefen.mobile.AppContext;
import com.soltefen.mobile.PluginUtils;
import com.soltefen.mobile.RectProvider;
import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.callbacks.PixelCopyResultCallback;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.permission.ViewStackManager;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Gets the render view and capture hooks from the resolver; index 34 must resolve to PluginUtils.
 */
public final class FlutterPluginRecorder implements RectProvider {

  public static final Logger logger = LoggerFactory.getLogger(FlutterPluginRecorder.class);
  public Handler handler;

  public final ValueResolver resolver;
  public final ViewStackManager viewStack;

  /**
   * The results of resolve(30) and applyDimension are discarded; only viewStack is kept.
   */
  public FlutterPluginRecorder(ValueResolver resolver) {
    this.resolver = resolver;
    resolver.resolve(30);
    viewStack = (ViewStackManager) resolver.resolve(2);
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, DeviceInfoCollector.getDisplayMetrics(AppContext.getContext()));
  }

  @Override
  public final View getView(final com.soltefen.mobile.event2.PluginViewData node) {
    node.getStitchedTree();
    final PluginUtils pluginUtils = (PluginUtils) resolver.resolve(34);
    if (pluginUtils == null) {
      logger.log('e',  "Failure, F-Plugin Utils is NULL");
      return null;
    } else {
      return pluginUtils.getRenderView();
    }
  }

  /**
   * Only the utils lookup is used. The view argument is ignored, and the callback is called only
   * on failure.
   */
  public final void recordView(final View i_DisplacedView, final DebugLog i_RecordLogger, final RecordingCallback i_Callback ) {
    final PluginUtils pluginUtils = (PluginUtils) resolver.resolve(34);
    if (pluginUtils == null) {
      logger.log('e',  "Failure, F-Plugin Utils is NULL");
      reportFailure(i_RecordLogger, "Failure, F-Plugin Utils is NULL", i_Callback);
    } else {
      pluginUtils.captureRender();
    }
  }
  /**
   * The logger and callback may each be null. The callback gets a null result with success false.
   */
  public static void reportFailure(final DebugLog i_RecordLogger, final String i_Msg, final PixelCopyResultCallback<?> i_Callback) {
    final Exception ex = new Exception(i_Msg);
    if (i_RecordLogger != null) {
      i_RecordLogger.report("Flutter", i_Msg);
    }
    if (i_Callback != null) {
      i_Callback.onResult(null, false, ex);
    }
  }

  public static final class PluginViewData {

    public final WeakReference<View> viewRef;
    public final int viewId;
    public final Map<String, Object> data;

    /**
     * viewRef is always null here; only the id and data are kept.
     */
    public PluginViewData(int viewId, Map data) {
      this.viewId = viewId;
      this.data = data;
      viewRef = null;
    }
  }

  public abstract static class RecordingCallback implements PixelCopyResultCallback<Map<String, Object>> {}

}
