package com.soltefen.mobile.capture3;

import android.view.View;

import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.callbacks.PixelCopyResultCallback;

import java.util.Map;

/**
 * Only logs and reports; neither branch ever passes a result to the callback.
 */
public final class RenderSurfaceCallback extends FlutterPluginRecorder.RecordingCallback {

  public final FlutterPluginRecorder recorder;
  public final DebugLog logger;
  public final PixelCopyResultCallback<Map<String, Object>> callback;


  /**
   * The canvas writer and root view are accepted but not kept.
   */
  public RenderSurfaceCallback(FlutterPluginRecorder recorder, DebugLog logger,
                        final PixelCopyResultCallback<Map<String, Object>> pixelCopyResultCallback,
                        MaskingRenderer.MaskingCanvasWriter canvasWriter, View pluginRootView) {
    this.recorder = recorder;
    this.logger = logger;
    callback = pixelCopyResultCallback;
  }


  @Override
  public final void onResult(final Map<String, Object> result, boolean success, Exception exception) {
    if (!success) {
      String exceptionMessage = (exception == null ? "ExceptionNull" : exception.getMessage()) + " ";
      final String message = "Fetching RenderTree for draw F-Plugin-Surface failed, recording RenderSurface skipped! ExceptionMessage: " + exceptionMessage;
      recorder.reportFailure(logger, message, callback);
    } else {
      // Even on success this reports a failure, so the callback always gets success false.
      try {
        final String exceptionMessage = "Failed recording F-Plugin, unknown RenderSurface : ";
        recorder.reportFailure(logger, exceptionMessage, callback);
      } catch (Exception e) {
        recorder.reportFailure(logger, "Failed recording F-Plugin tree error: " + e.getMessage(), callback );
      }
    }
  }
}
