/*
 * Base Application.ActivityLifecycleCallbacks whose hooks only write a debug log line with the
 * activity's local class name, through the dispatcher's shared static logger. Subclasses override
 * the created, destroyed, paused, resumed, started and stopped hooks and add their own behaviour.
 * onActivitySaveInstanceState is final, so for that callback the log line is the only effect.
 */
package com.soltefen.mobile.masking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public abstract class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // getLocalClassName gives the class name relative to the application package, which keeps
        // these debug lines short.
        ActivityLifecycleDispatcher.logger.log('d', "Activity %s created", activity.getLocalClassName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityLifecycleDispatcher.logger.log('d', "Activity %s destroyed", activity.getLocalClassName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityLifecycleDispatcher.logger.log('d', "Activity %s paused", activity.getLocalClassName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityLifecycleDispatcher.logger.log('d', "Activity %s resumed", activity.getLocalClassName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ActivityLifecycleDispatcher.logger.log('d', "Activity %s started", activity.getLocalClassName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ActivityLifecycleDispatcher.logger.log('d', "Activity %s stopped", activity.getLocalClassName());
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        ActivityLifecycleDispatcher.logger.log('d', "onActivitySaveInstanceState %s", activity.getLocalClassName());
    }

}
