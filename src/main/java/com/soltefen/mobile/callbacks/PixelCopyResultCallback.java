package com.soltefen.mobile.callbacks;

import com.soltefen.mobile.capture3.FlutterPluginRecorder;

/**
 * A single abstract method, so a lambda can implement it.
 */
public interface PixelCopyResultCallback<DATA> {
    /**
     * Receives the plugin view data, a failure flag and the error, if any.
     *
     * @param data the plugin view data
     * @param failed the failure flag
     * @param error the error, if any
     */
    void onResult(FlutterPluginRecorder.PluginViewData data, boolean failed, Exception error);
}
