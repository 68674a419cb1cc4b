package com.soltefen.mobile;

import android.webkit.WebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hybrid mode: when enabled, sensitive WebViews are left to the JS tracking of the tracked WebViews.
 */
public final class HybridSettings {

    public boolean enabled;
    public final Set<WebView> trackedWebViews = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());
}
