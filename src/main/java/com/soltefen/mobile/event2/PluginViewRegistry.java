package com.soltefen.mobile.event2;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.RectProvider;
import com.soltefen.mobile.capture3.FlutterPluginRecorder;
import com.soltefen.mobile.capture3.PluginRectProvider;
import com.soltefen.mobile.external.plugins.ViewInfo;
import com.soltefen.mobile.hook.HookTarget;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.view.ViewUtils;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
* This registry holds plugin view data of two flavors, C-Plugin and F-Plugin.
* */
public final class PluginViewRegistry {

    public static final Logger logger = LoggerFactory.getLogger(PluginViewRegistry.class);
    // data holders
    public final ArrayList viewDataList = new ArrayList();
    public int registeredType = 0;// NOTE! 1 == F-Plugin, 2 == C-Plugin, -1 for everything else

    public PluginViewData buildNativeViewData(HookTarget hookView, PluginRectProvider rectProvider) {
        List<View> pluginNativeViews = hookView.getViews();
        if (com.google.firebase.b.m(pluginNativeViews)) {
            Object[] params = new Object[1];
            params[0] = hookView;
            logger.log('e', "No PluginNativeViews exists in %s", params);
            return null;
        }
        // isVisible decides whether each view is recorded as a full tree from the extras or as a
        // single leaf from the attributes.
        boolean isFullTree = hookView.isVisible();
        PluginViewData pluginViewData = new PluginViewData();
        Map<String, Object> nextTreeMap;
        for (View view : pluginNativeViews) {
            if (view == null) {
                continue;
            }
            // The map comes from the provider's engine and not from the view, so every view in the
            // loop reads the same engine.
            ViewInfo plugEngine = rectProvider.pluginEngine;
            if (isFullTree) {
                Rect rect = ViewUtils.getVisibleBounds(view);
                Point rootLocation = new Point(rect.left, rect.top);
                // for full tree - always extras map
                nextTreeMap = plugEngine.getExtras();
            } else {
                // single view (no children!)
                nextTreeMap = plugEngine.getAttributes();
            }
            if (nextTreeMap != null) {
                // Views that give no map are skipped. The view hash code is the key, so equal hash
                // codes overwrite each other.
                pluginViewData.putPluginTree(view.hashCode(), nextTreeMap);
            }
        }
        // Returns null when no view gave data, so nothing gets registered.
        if (com.google.firebase.b.i(pluginViewData.mappedPluginViewData)) {
            logger.log('e', "PluginViewData empty! No View data added, returning null");
            return null;
        }
        // next - set the data into the PluginViewData
        pluginViewData.isFullTreeMap = isFullTree;
        pluginViewData.bounds = hookView.getBounds();
        pluginViewData.viewDataType = hookView.getName();
        // next we add the generated PluginViewData to our internal viewDataList data holder
        if (!registerViewData(pluginViewData)) {
            logger.log('e',"Adding PluginViewData of type C-Plugin failed!");
            return null;
        }
        return pluginViewData;
    }

    /**
     * Builds a PluginViewData instance from a recorded plugin view and makes sure
     * it has a synthetic root view, extracting one from the recorder when missing.
    * */
    public PluginViewData buildSynthViewData(HookTarget hookView,
                                             FlutterPluginRecorder.PluginViewData ref,
                                             FlutterPluginRecorder recorder) {
        // This call already registers the data, so it stays registered even when the synthetic
        // root lookup fails below.
        PluginViewData pluginViewsData = buildFromPluginView(hookView, ref);
        if (pluginViewsData == null) {
            logger.log('e', "Failed process PluginSynthView of type F-PluginViewData");
            return null;
        }
        View synthRootView = pluginViewsData.synthViewRootView;
        if (synthRootView == null) {
            // On success extractSynthRootView also stores the root on the data object.
            synthRootView = extractSynthRootView(pluginViewsData, recorder);
        }
        if (synthRootView == null) {
            logger.log('e', "PluginSynthView is NULL on Process F-PluginViewData");
            return null;
        }
        return pluginViewsData;
    }

    public PluginViewData findByType(String pluginType) {
        ArrayList pluginViewsDataList = this.viewDataList;
        for (Object o : pluginViewsDataList) {
            PluginViewData pluginViewsData = (PluginViewData) o;
            // Returns the first match in list order. A null pluginType throws here.
            if (pluginType.equals(pluginViewsData.viewDataType)) {
                return pluginViewsData;
            }
        }
        Object[] params = new Object[0];
        logger.log('e', "No PluginViewData found with the stated type!", params);
        return null;
    }

    /**
     * Creates a PluginViewData from a single recorded plugin view tree, together with its synthetic view
     * (if still referenced), bounds and type, and registers it.
     * */
    public PluginViewData buildFromPluginView(HookTarget hookView,
                                              FlutterPluginRecorder.PluginViewData ref) {
        PluginViewData pluginViewsData;
        boolean isTree = hookView.isVisible();
        // The record's viewId is the key in place of a view hash code.
        int hookId = ref.viewId;
        Reference viewRef = ref.viewRef;
        View synthView = null;
        // The view reference may be missing or cleared, which leaves synthView null.
        if (viewRef != null) {
            synthView = (View) viewRef.get();
        }
        pluginViewsData = new PluginViewData();
        pluginViewsData.putPluginTree(hookId, ref.data);

        // Empty when ref.data was null or empty and so rejected by putPluginTree.
        if (com.google.firebase.b.i(pluginViewsData.mappedPluginViewData)) {
            logger.log('e', "PluginViewData empty! No ViewData added, returning null");
            return null;
        }
        // next - set the data into the PluginViewData
        if (synthView != null) {
            pluginViewsData.synthViewRootView = synthView;
        }
        pluginViewsData.isFullTreeMap = isTree;
        pluginViewsData.bounds = hookView.getBounds();
        pluginViewsData.viewDataType = hookView.getName();
        // next we add the generated PluginViewData to our internal viewDataList data holder
        if (!registerViewData(pluginViewsData)) {
            logger.log('e',"Adding PluginViewData of type F-Plugin failed!");
            return null;
        }
        return pluginViewsData;
    }

    /**
     * Returns the cached root if there is one. Otherwise it asks the provider and caches a
     * non-null result on the data object.
     */
    public static View extractSynthRootView(PluginViewData pluginViewsData,
                                            RectProvider rectProvider) {
        View synthViewRootView = pluginViewsData.synthViewRootView;
        if (synthViewRootView != null) {
            return synthViewRootView;
        } else {
            View synthView = rectProvider.getView(pluginViewsData);
            if (synthView == null) {
                Object[] params = new Object[1];
                params[0] = pluginViewsData;
                logger.log('e', "Extracting SynthRootView from %s returned NULL!", params);
                return null;
            }
            pluginViewsData.synthViewRootView = synthView;
            return synthView;
        }
    }

    /** Adds the PluginViewData instance to the view data list, dependent on the PluginType enclosed within the instance.
     * @return {boolean} - true if registration succeeded, false if failed.
     * Removes all to be appended to the current list if it's not empty in F-Plugin flavor.
     * This means that our list will contain only the most up to date PluginViewData of type F flavor
     * */
    public boolean registerViewData(PluginViewData pluginViewsData) {
        int newType = -1;
        if ("F-Plugin_Activity".equals(pluginViewsData.viewDataType)) {
            newType = 1;
        } else if ("C-Plugin_Activity".equals(pluginViewsData.viewDataType) ||
                "C-Plugin_Dialog".equals(pluginViewsData.viewDataType)) {
            newType = 2;
        } else {
            Object[] params = new Object[0];
            logger.log('e', "ERROR, Couldn't determine the plugin type!", params);
        }
        // registeredType is updated even when registration fails, so it always reflects the last
        // attempt.
        registeredType = newType;
        if (newType == -1) {
            return false;
        } else if (newType == 2) {
            // C-Plugin flavor - the pluginViewData instances are accumulated in the list
            viewDataList.add(pluginViewsData);
            return true;
        }
        else if (newType == 1) {
            // F-Plugin flavor - each pluginViewData enclosing the designated synthRootView and the corresponding plugin tree
            // for that synth-view specifically. This means that the DataList for F-Plugin type is cleared every
            // time a new one is added
            if (!viewDataList.isEmpty()) {
                // Clearing also drops any C-Plugin entries, so the list holds at most one entry
                // after an F-Plugin registration.
                viewDataList.clear();
            }
            viewDataList.add(pluginViewsData);
            return true;
        }
        return false; // should never get here
    }
}
