/*
 * Gives a target's name and its view.
 */
package com.soltefen.mobile.hook;

import android.view.View;

public interface ViewDescriptor {
    String getName();

    View getView();
}
