/*
 * Passes Android activity lifecycle callbacks on to two listener lists, after the base adapter's
 * debug logging. Created and destroyed events go to ActivityLifecycleListeners. Paused, resumed,
 * started and stopped go to ActivityScreenListeners, with the screen name for the started and
 * stopped hooks. Resume also updates the shared ViewStackManager: it clears its background flag,
 * notifies its AppStateListeners on leaving background and empties its fragment stack. Each
 * listener call has its own try/catch, so a throwing listener is logged and the remaining ones
 * still run. Both lists are CopyOnWriteArrayLists, so each dispatch walks a snapshot and
 * registering during dispatch neither fails nor changes the current pass.
 */
package com.soltefen.mobile.masking;

import android.app.Activity;
import android.os.Bundle;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.util.SdkUtils;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityLifecycleDispatcher extends ActivityLifecycleAdapter {

    /**
     * Public and static because ActivityLifecycleAdapter logs through this same instance.
     */
    public static final Logger logger = LoggerFactory.getLogger(ActivityLifecycleDispatcher.class);
    public final ViewStackManager state;
    /**
     * Notified only of created and destroyed events.
     */
    public final CopyOnWriteArrayList<ActivityLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList();
    /**
     * Notified of started, stopped, paused and resumed events; addActivityListener appends to it.
     */
    public final CopyOnWriteArrayList<ActivityScreenListener> activityListeners = new CopyOnWriteArrayList();

    public ActivityLifecycleDispatcher(ViewStackManager state) {
        this.state = state;
    }

    /**
     * A null listener is ignored. Duplicates are not filtered, so a listener added twice is
     * notified twice per event.
     */
    public final void addActivityListener(ActivityScreenListener listener) {
        if (listener != null) {
            logger.log('i', "New Activity loaded listener %s added", new Object[]{listener});
            this.activityListeners.add(listener);
        }
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // super runs first in every override, so the adapter's debug line comes before any
        // listener is notified.
        super.onActivityCreated(activity, savedInstanceState);
        Iterator lifecycleListenerIterator = this.lifecycleListeners.iterator();
        while (lifecycleListenerIterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) lifecycleListenerIterator.next();
            try {
                listener.onActivityCreated(activity);
            } catch (Exception e) {
                logger.logException('e', "Exception when notifying listener %s on activity created event", e, new Object[]{listener});
            }
        }
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        Iterator lifecycleListenerIterator = this.lifecycleListeners.iterator();
        while (lifecycleListenerIterator.hasNext()) {
            ActivityLifecycleListener listener = (ActivityLifecycleListener) lifecycleListenerIterator.next();
            try {
                listener.onActivityDestroyed(activity);
            } catch (Exception e) {
                logger.logException('e', "Exception when notifying listener %s on activity destroyed event", e, new Object[]{listener});
            }
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        Iterator lifecycleListenerIterator = this.activityListeners.iterator();
        while (lifecycleListenerIterator.hasNext()) {
            ActivityScreenListener listener = (ActivityScreenListener) lifecycleListenerIterator.next();
            try {
                SdkUtils.screenName(activity);
                listener.onActivityPaused(activity);
            } catch (Exception e) {
                logger.logException('e', "Exception when notifying listener %s on activity paused event", e, new Object[]{listener});
            }
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // inBackground is read and then cleared before anyone is notified, so exit-background
        // listeners fire once per return from background rather than on every resume.
        ViewStackManager viewTracker = this.state;
        boolean backgroundState = viewTracker.inBackground;
        viewTracker.inBackground = false;
        // if we were in background, notify listeners with new state
        if (backgroundState) {
            Iterator backListenerIterator = viewTracker.listeners.iterator();
            while (backListenerIterator.hasNext()) {
                AppStateListener backListener = (AppStateListener) backListenerIterator.next();
                try {
                    backListener.onExitBackground(viewTracker);
                } catch (Exception e) {
                    logger.logException('e', "Exception when notifying listener %s on exit background event", e, new Object[]{backListener});
                }
            }
        }
        // reset fragment stack
        viewTracker.fragments.clear();
        // Unless unusedState is set, resuming the activity that getTopActivity already returns
        // stops here, so screen listeners hear of it only when a different activity resumes. With
        // unusedState true they are notified on every resume.
        if (!this.state.unusedState) {
            Activity topActivity = this.state.getTopActivity();
            if (activity.equals(topActivity)) {
                return;
            }
        }
        logger.log('i', "setting window callback for activity %s", new Object[]{activity.getLocalClassName()});
        Iterator activityListenerIterator = this.activityListeners.iterator();
        while (activityListenerIterator.hasNext()) {
            ActivityScreenListener listener = (ActivityScreenListener) activityListenerIterator.next();
            try {
                SdkUtils.screenName(activity);
                listener.onActivityResumed(activity);
            } catch (Exception e) {
                logger.logException('e', "Exception when notifying listener %s on activity resumed event", e, new Object[]{listener});
            }
        }
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        super.onActivityStarted(activity);
        Iterator activityListenerIterator = this.activityListeners.iterator();
        while (activityListenerIterator.hasNext()) {
            ActivityScreenListener listener = (ActivityScreenListener) activityListenerIterator.next();
            try {
                // screenName is computed inside the try, so a failure there is logged against this
                // listener and the loop continues.
                listener.onScreenEntered(activity, SdkUtils.screenName(activity));
            } catch (Exception e) {
                logger.logException('e', "Exception when notifying listener %s on activity started event", e, new Object[]{listener});
            }
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
        Iterator lifecycleListenerIterator = this.activityListeners.iterator();
        while (lifecycleListenerIterator.hasNext()) {
            ActivityScreenListener listener = (ActivityScreenListener) lifecycleListenerIterator.next();
            try {
                // Stopped is delivered as onScreenExited with the same screen name that
                // onActivityStarted passed to onScreenEntered.
                listener.onScreenExited(activity, SdkUtils.screenName(activity));
            } catch (Exception e) {
                logger.logException('e', "Exception when notifying listener %s on activity stopped event", e, new Object[]{listener});
            }
        }
    }
}
