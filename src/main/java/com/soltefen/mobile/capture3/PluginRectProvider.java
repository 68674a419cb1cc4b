/*
 * Adapts the plugin engine obtained from the resolver to RectProvider. getView asks the plugin
 * data for its stitched tree, then returns the engine's view. getRects returns the engine's
 * rectangles and logs how long the call took. When no engine was resolved, getRects reports
 * through the given DebugLog, if there is one, and returns null; hasPlugin lets callers check for
 * this case first.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.DebugLog;
import com.soltefen.mobile.RectProvider;
import com.soltefen.mobile.event2.PluginViewData;
import com.soltefen.mobile.external.plugins.ViewInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;

import java.util.List;

public final class PluginRectProvider implements RectProvider {
    private static final Logger LOG = LoggerFactory.getLogger(PluginRectProvider.class);
    public final ViewInfo pluginEngine;

    public PluginRectProvider(ValueResolver resolver) {
        pluginEngine = (ViewInfo) resolver.resolve(29);
    }

    @Override
    public View getView(PluginViewData pd) {
        pd.getStitchedTree();

        return pluginEngine.getView();
    }

    public List<Rect> getRects(DebugLog logger) {
        if (!hasPlugin()) {
            if (logger != null) {
                logger.report("Handler Error", "External platform plugin engine was not set");
            }
            return null;
        }
        long start = System.currentTimeMillis();
        List<Rect> rects = pluginEngine.getRects();
        // A null result from the engine is returned unchanged and is not logged.
        if (rects != null) {
            LOG.log('d', "Handler successfully retrieved rects. Time: %d ms", (System.currentTimeMillis() - start));
        }
        return rects;
    }

    public boolean hasPlugin() {
        return pluginEngine != null;
    }
}
