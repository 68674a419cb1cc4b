/*
 * Watches global focus changes and, when focus lands on an EditText and adapting is enabled, hands
 * that view to the adapter registry. Focus moving to any other view type, or to null, does
 * nothing.
 */
package com.soltefen.mobile.hook;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.soltefen.mobile.adapters.ViewAdapterRegistry;
import com.soltefen.mobile.adapters.ViewMatcher;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public final class FocusChangeListener implements ViewTreeObserver.OnGlobalFocusChangeListener {

    public static final Logger logger = LoggerFactory.getLogger(FocusChangeListener.class);

    public final ViewMatcher adapter;
    /**
     * When false, EditText focus is only logged and never adapted.
     */
    public final boolean adaptEnabled;

    public FocusChangeListener(ViewAdapterRegistry adapter, boolean adaptEnabled) {
        this.adapter = adapter;
        this.adaptEnabled = adaptEnabled;
    }

    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        if (newFocus instanceof EditText) {
            logger.log('d', "The touch action was preformed on an EditText View!");
            if (!adaptEnabled) {
                return;
            }
            // The adapter's result only decides whether the success line is logged.
            if (adapter.adapt(newFocus)) {
                logger.log('d', "successfully adapted edit text");
            }
        }
    }
}
