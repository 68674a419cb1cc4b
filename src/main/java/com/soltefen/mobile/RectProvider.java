package com.soltefen.mobile;

import android.view.View;

import com.soltefen.mobile.event2.PluginViewData;

/**
 * Gives the synthetic root view of a plugin's view data.
 */
public interface RectProvider {

    View getView(PluginViewData pluginViewData);
}
