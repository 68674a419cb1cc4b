/*
 * Receives the new value each time a name changes.
 */
package com.soltefen.mobile.masking;

public interface NameListener {
    void onNameChanged(String name);
}
