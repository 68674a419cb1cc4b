/*
 * Describes something that can be hooked for event capture: its bounds, owning activity, views,
 * focus, enabled and visibility state, and its recording, hooked and paused flags. startHook and
 * stopHook take a masking canvas writer and a debug log, and startHook also takes a pixel snapshot
 * callback. matches compares the target with another one.
 */
package com.soltefen.mobile.hook;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.capture3.FlutterPluginRecorder;
import com.soltefen.mobile.capture3.MaskingRenderer;
import com.soltefen.mobile.permission.ViewStackListener;
import com.soltefen.mobile.callbacks.PixelCopyResultCallback;

import java.util.List;

public interface HookTarget extends ViewDescriptor {
    Rect getBounds();

    Activity getActivity();

    List<View> getViews();

    View getRootView();

    boolean isFocused();

    boolean isEnabled();

    void addView(View view);

    ViewStackListener.WindowType getSettings();

    boolean isRecording();

    boolean isHooked();

    boolean isPaused();

    void startHook(MaskingRenderer.MaskingCanvasWriter canvasWriter, DebugLog debugLog, PixelCopyResultCallback<FlutterPluginRecorder.PluginViewData> pixelSnapshotCallback);

    void stopHook(MaskingRenderer.MaskingCanvasWriter canvasWriter, DebugLog debugLog);

    boolean matches(HookTarget other);

    boolean isVisible();
}
