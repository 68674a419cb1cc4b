/*
 * matches tests a view; resolve maps it to a related object or to null.
 */
package com.soltefen.mobile.hook;

import android.view.View;

public interface ViewResolver {
    Object resolve(View clientTarget);

    boolean matches(View clientTarget);
}
