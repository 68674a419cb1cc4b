/*
 * Receives the new Configuration orientation value after it changes.
 */
package com.soltefen.mobile.masking;

public interface OrientationListener {
    void onOrientationChanged(int orientation);
}
