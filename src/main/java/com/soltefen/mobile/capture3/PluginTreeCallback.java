package com.soltefen.mobile.capture3;

import android.view.View;

import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.callbacks.PixelCopyResultCallback;

import java.util.Map;

/**
 * Turns a plugin tree fetch result into PluginViewData and forwards it to the wrapped callback.
 */
public final class PluginTreeCallback  extends FlutterPluginRecorder.RecordingCallback  {

  public final PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> callback;
  public final DebugLog logger;
  public final View view;
  public final FlutterPluginRecorder recorder;

  public PluginTreeCallback(FlutterPluginRecorder recorder, DebugLog logger, final PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> callback, final View view) {
    this.recorder = recorder;
    this.logger = logger;
    this.callback = callback;
    this.view = view;
  }

  @Override
  public final void onResult(final Map<String, Object> data, boolean success, Exception exception) {
    // On failure the callback can be told twice: once through reportFailure and once directly.
    // That direct call also assumes the callback is not null.
    if (!success) {
      final String exceptionMessage = exception == null ? "ExceptionNull" : exception.getMessage();
      final String message = "Fetching F-PluginTreeMap for CorrespondingNativeTree failed, skipping creating F-PluginViewRoot! ExceptionMessage: " + exceptionMessage + " ";
      recorder.reportFailure(logger, message, callback);
      callback.onResult(null, false, new Exception(exceptionMessage));
    } else {
      recorder.recordView(view, null, null);
      // The view's hashCode is used as the identifier that goes with the fetched data.
      final FlutterPluginRecorder.PluginViewData pluginViewData = new FlutterPluginRecorder.PluginViewData(view.hashCode(), data);
      if (callback != null) {
        callback.onResult(pluginViewData, true, null);
      }
    }
  }

}
