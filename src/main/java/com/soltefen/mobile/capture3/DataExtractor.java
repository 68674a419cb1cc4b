/*
 * Function that takes a ViewSnapshot and returns its style field; any other argument type fails
 * with a ClassCastException.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.utils.ThrowingFunction;

public final class DataExtractor
        implements ThrowingFunction {

    @Override
    public final Object apply(Object o) throws Exception {
        final ViewSnapshot viewSnapshot = (ViewSnapshot) o;
        return viewSnapshot.style;
    }
}
