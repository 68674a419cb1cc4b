/*
 * Implements the ComponentCallbacks2 callbacks by logging them at debug level through
 * OrientationTracker's logger. onLowMemory is final, so subclasses can change only
 * configuration-change and trim-memory handling.
 */
package com.soltefen.mobile.masking;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public abstract class ComponentCallbacksAdapter implements ComponentCallbacks2 {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        OrientationTracker.logger.log('d', "onConfigurationChanged new configuration %s", newConfig);
    }

    @Override
    public void onTrimMemory(int level) {
        OrientationTracker.logger.log('d', "On onTrimMemory level %d", level);
    }

    @Override
    public final void onLowMemory() {
        OrientationTracker.logger.log('d', "onLowMemory");
    }
}
