package com.soltefen.mobile.adapters;

import android.view.View;

/**
 * Base of the adapters: supports the views of one class and its subclasses.
 */
public abstract class ViewAdapter implements ViewFilter {

    public final Class<?> viewClass;

    public ViewAdapter(Class<?> viewClass) {
        this.viewClass = viewClass;
    }

    @Override
    public abstract boolean adapt(View view);

    /**
     * Nothing is pending unless the adapter says otherwise.
     */
    @Override
    public boolean flushFocus(View view) {
        return false;
    }

    @Override
    public boolean supports(Class<?> klass) {
        return viewClass.isAssignableFrom(klass);
    }
}
