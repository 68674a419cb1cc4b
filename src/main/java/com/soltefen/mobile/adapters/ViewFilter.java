package com.soltefen.mobile.adapters;

import android.view.View;

/**
 * A per-class hook: supports picks the filter, adapt instruments a view, flushFocus reports
 * pending focus state.
 */
public interface ViewFilter {
    boolean adapt(View view);
    boolean flushFocus(View view);
    boolean supports(Class<?> klass);
}
