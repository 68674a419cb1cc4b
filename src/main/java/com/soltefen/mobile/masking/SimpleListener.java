/*
 * Receives generic app events as untyped objects, and reset notices.
 */
package com.soltefen.mobile.masking;

public interface SimpleListener {
    void onAppEvent(Object event);

    void onReset();
}
