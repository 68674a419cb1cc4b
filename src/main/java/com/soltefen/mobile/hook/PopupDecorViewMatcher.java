/*
 * Matches views whose class simple name is PopupDecorView, resolving such a view to itself and any
 * other view to null.
 */
package com.soltefen.mobile.hook;

import android.view.View;

public final class PopupDecorViewMatcher implements ViewResolver {

    @Override
    public Object resolve(View decorView2) {
        return WindowHooker.isPopupDecorView(decorView2) ? decorView2 : null;
    }

    @Override
    public boolean matches(View clientTarget) {
        return WindowHooker.isPopupDecorView(clientTarget);
    }
}
