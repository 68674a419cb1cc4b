package com.soltefen.mobile.adapters;

import android.view.View;

/**
 * Returns true when the view was instrumented.
 */
public interface ViewMatcher {
    boolean adapt(View view);
}
