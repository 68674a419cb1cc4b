/*
 * Watches component callbacks for orientation changes, which it forwards to OrientationListeners,
 * and for memory-trim levels, which it treats as the app entering the background. The last
 * orientation it saw is kept here, so listeners hear only real changes. Background state lives on
 * the shared ViewStackManager. While its inBackground flag stays set, repeated trim callbacks send
 * no further notices.
 */
package com.soltefen.mobile.masking;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ViewStackManager;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OrientationTracker extends ComponentCallbacksAdapter {
    public static final Logger logger = LoggerFactory.getLogger(OrientationTracker.class);
    /**
     * Copy-on-write, so a listener can be added while a change is being delivered; that iteration
     * sees the list as it was when it began. A listener added twice is called twice.
     */
    public final CopyOnWriteArrayList orientationListeners = new CopyOnWriteArrayList<>();
    public final ViewStackManager appState;
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    public OrientationTracker(ViewStackManager appState) {
        this.appState = appState;
    }

    public final void addOrientationListener(OrientationListener listener) {
        if (listener != null) {
            logger.log('i', "New Orientation changed listener %s added", listener);
            orientationListeners.add(listener);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        try {
            int incomingOrientation = config.orientation;
            // For example, starting from UNDEFINED, a portrait config notifies and a second
            // portrait config does nothing. An UNDEFINED config is ignored and the last known
            // value is kept.
            if (incomingOrientation != orientation && incomingOrientation != Configuration.ORIENTATION_UNDEFINED) {
                logger.log('d', "Orientation changed from %d to %d", orientation, incomingOrientation);
                // Stored before notifying, so the field agrees with the value the listeners
                // receive.
                orientation = incomingOrientation;
                Iterator it = orientationListeners.iterator();
                while (it.hasNext()) {
                    OrientationListener listener = (OrientationListener) it.next();
                    try {
                        listener.onOrientationChanged(orientation);
                    } catch (Exception ex) {
                        logger.logException('e', "Exception when calling OrientationChangedListener %s", ex, listener);
                    }
                }
            }
        } catch (Exception e) {
            logger.logException('e', "Exception when processing onConfigurationChanged event", e);
        }
    }

    @Override
    public final void onTrimMemory(final int level) {
        super.onTrimMemory(level);
        // Only these four levels count as entering the background; other levels, such as the
        // running-low ones, have no effect here.
        if (ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN == level ||
                ComponentCallbacks2.TRIM_MEMORY_BACKGROUND == level ||
                ComponentCallbacks2.TRIM_MEMORY_MODERATE == level ||
                ComponentCallbacks2.TRIM_MEMORY_COMPLETE == level
        ) {
            try {
                logger.log('i', "Application enter background");
                if (!appState.inBackground) {
                    // Set before the loop. If a listener throws, the outer catch ends the loop,
                    // later listeners are not called, and the flag stays true.
                    appState.inBackground = true;
                    for (AppStateListener listener : (CopyOnWriteArrayList<AppStateListener>) appState.listeners) {
                        listener.onEnterBackground(appState);
                    }
                }
            } catch (Exception e) {
                logger.logException('e', "Exception when processing onTrimMemory event", e);
            }
        }
    }
}
