/*
 * Receives notice when an activity is created and when it is destroyed.
 */
package com.soltefen.mobile.masking;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityDestroyed(Activity activity);
}
