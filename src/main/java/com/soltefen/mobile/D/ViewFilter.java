package com.soltefen.mobile.D;

import android.view.View;

import com.soltefen.mobile.exceptions.SoltefenException;

/**
 * Interface used to identify a view on the view hierarchy.
 *
 */
public interface ViewFilter {
    /**
     * Should you stop anchor propagation for the given view ?
     * @param view
     * @return
     */
    boolean skipView(View view);

    /**
     * Does this view matches this given filter ?
     * @param view
     * @return
     */
    boolean matches(View view) throws SoltefenException;
}
