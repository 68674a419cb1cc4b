/*
 * Runnable that turns one activity into an activity event on the tracker. It reads, logs and then
 * resets the tilt flag held in the tracker's appState. It resolves the activity's root view
 * through its window and decor view, then hands the root, the activity, the stored event time and
 * the flag value to dispatchActivityEvent. A null activity or a missing root view is logged and
 * nothing is dispatched.
 */
package com.soltefen.mobile.event2;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.permission.ViewStackManager;

public final class ActivityTiltTask implements Runnable {

    public final Activity activity;
    public final long eventTimeMillis;
    public final UserEventTracker controller;

    public ActivityTiltTask(UserEventTracker controller, Activity activity, long eventTimeMillis) {
        this.controller = controller;
        this.activity = activity;
        this.eventTimeMillis = eventTimeMillis;
    }

    @Override
    public void run() {
        Logger logger = UserEventTracker.logger;
        UserEventTracker controller = this.controller;
        Activity activity = this.activity;
        if (activity == null) {
            logger.log('s', "Empty activity");
        } else {
            ViewStackManager viewStackManager = controller.appState;
            
            
            boolean wasTilted = viewStackManager.unusedFlag.get();
            
            
            logger.log('d', "Is Triggering Activity from Tilt Event: " + wasTilted);
            // The reset happens only when the flag is true, so one tilt marks at most one
            // following activity event, while the value read above still goes out with this one.
            viewStackManager.unusedFlag.compareAndSet(true, false);
            
            View root = null;
            Window window = activity.getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    root = decorView.getRootView();
                }
            }
            if (root == null) {
                logger.log('e', "Failed extracting root view from activity %s, dropping activity event", activity);
            } else {
                controller.dispatchActivityEvent(root, activity, eventTimeMillis, wasTilted, EventType.Activity);
            }
        }
    }
}
