package com.soltefen.mobile.event2;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.soltefen.mobile.AppContext;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.model.factory.DeviceInfoCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class PluginViewData {

    public static final Logger logger = LoggerFactory.getLogger(PluginViewData.class);

    // Holds the plugin view data trees, keyed by the hash code of the view they were taken from
    public final HashMap mappedPluginViewData = new HashMap();

    // Holds the stitched final map
    public Map<String, Object> stitchedFinalPluginTree = null;
    // Holds a synthetic root view for the recorded plugin view data
    public View synthViewRootView = null;
    // Target view [reference] bounds
    public Rect bounds = null;
    // Indicates whether the collected view data has a full Map-data tree or a single leaf/view data
    public boolean isFullTreeMap = false;
    // view data type
    public String viewDataType;

    public final void putPluginTree(int hashCode, Map<String, Object> pluginTreeMap) {
        // Null or empty trees are logged and dropped, so the map never holds an empty tree through
        // this method.
        if (com.google.firebase.b.i(pluginTreeMap)) {
            Object[] params = new Object[1];
            params[0] = pluginTreeMap;
            logger.log('e', "Error, passed pluginTreeMap: %s is NULL or EMPTY!", params);
            return;
        }
        // A second tree under the same hash code replaces the first.
        mappedPluginViewData.put(hashCode, pluginTreeMap);
    }

    public final Map<String, Object> getStitchedTree() {
        // The result is cached after the first call, so trees put afterwards are not reflected in
        // it.
        if (stitchedFinalPluginTree != null) {
            return stitchedFinalPluginTree;
        }
        int totalNumberOfViews = mappedPluginViewData.size();
        // With one view the stored tree is returned as is, with no container around it.
        if (totalNumberOfViews == 1) { // if we hold data of a single view, we don't have to stitch any data across views
            Collection<?> values = mappedPluginViewData.values();
            if (com.google.firebase.b.m(values)) {
                logger.log('e', "Returning NULL, mappedPluginViewData values returned NULL or empty " +
                        "cannot fetch first Item!");
                stitchedFinalPluginTree = null;
            } else {
                stitchedFinalPluginTree = (Map<String, Object>) values.iterator().next();
            }
            return stitchedFinalPluginTree;
        }
        else if (totalNumberOfViews > 1) {
            // create a "container" view that will contain all the views and will represent a tree of views that the plugins returns
            HashMap<String, Object> container = new HashMap<>();
            DisplayMetrics displayMetrics = DeviceInfoCollector.getDisplayMetrics(AppContext.getContext());
            container.put("a", "container");
            container.put("x", 0.0f);
            container.put("y",  0.0f);
            container.put("w", displayMetrics.widthPixels);
            container.put("h", displayMetrics.heightPixels);
            container.put("z", new ArrayList<>());
            // do the stitching between the different target views
            // so we can get a map that represents the whole tree structure involved within our target view
            stitchedFinalPluginTree = container;

            // Iteration follows HashMap order, so the child order under "z" is not the order the
            // trees were put in.
            for (Map<String, Object> pluginTreeMap : (Collection<Map<String, Object>>) mappedPluginViewData.values()) {
                Map<String, Object> safeFinalTree = stitchedFinalPluginTree;
                // check that we have consistent data at both the parent and child
                if (com.google.firebase.b.i(pluginTreeMap)) {
                    logger.log('e', "Cannot stitch Empty treeMap!");
                    continue;
                }
                // check if the caller wanted to stitch with zero parent
                else if  (com.google.firebase.b.i(safeFinalTree)) {
                    logger.log('e', "Cannot stitch on Empty container!");
                    continue;
                }
                // we now pass the checks, we do the actual stitching
                ArrayList<Map<String, Object>> parentLevelChildren = ((ArrayList<Map<String, Object>>) safeFinalTree.get("z"));
                parentLevelChildren.add(pluginTreeMap);
            }
            return stitchedFinalPluginTree;
        }
        // Only reached when the map is empty. A null result here is not cached, so a later call
        // tries again.
        logger.log('e', "Error, couldn't retrieve PluginMapTree, " +
                "mappedPluginViewData might be NULL or EMPTY!");
        return null;
    }
}
