/*
 * Notified when the app moves into or out of the background.
 */
package com.soltefen.mobile.masking;

public interface AppStateListener {
    void onEnterBackground(Object source);

    void onExitBackground(Object source);
}
