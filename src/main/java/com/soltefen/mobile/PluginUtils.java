package com.soltefen.mobile;

import android.view.View;

/**
 * The bridge an external UI plugin (Flutter) registers: its render view and a render capture.
 */
public interface PluginUtils {

    View getRenderView();

    void captureRender();
}
