/*
 * Receives screen entry and exit for an activity, each naming the other screen, plus resume and
 * pause notices.
 */
package com.soltefen.mobile.masking;

import android.app.Activity;

public interface ActivityScreenListener {

    void onScreenEntered(Activity activity, String exitedScreen);

    void onScreenExited(Activity activity, String newScreen);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
