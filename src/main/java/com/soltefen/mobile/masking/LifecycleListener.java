/*
 * Notified on attach to and detach from a source, and on clearing.
 */
package com.soltefen.mobile.masking;

public interface LifecycleListener {
    void onAttach(Object source);

    void onDetach(Object source);

    void onClear();
}
