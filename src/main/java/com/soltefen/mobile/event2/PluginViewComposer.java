package com.soltefen.mobile.event2;

import com.soltefen.mobile.capture3.FlutterPluginRecorder;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.masking.MaskingPolicy;

import java.util.HashMap;

/**
 * Composes the plugin views fetched for a snapshot; results that are not drawn are kept per target.
 */
public final class PluginViewComposer {

    public final HashMap<Integer, ComposedView> stored = new HashMap<>();

    public ComposedView compose(HookTarget target, FlutterPluginRecorder.PluginViewData data, MaskingPolicy maskingPolicy) {
        return new ComposedView(target.getBounds(), data != null ? data.data : null);
    }

    public void store(HookTarget target, FlutterPluginRecorder.PluginViewData data) {
        stored.put(target.hashCode(), compose(target, data, null));
    }
}
