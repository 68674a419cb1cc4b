/*
 * Holds a view's selector, screen rectangle and id, with a readable toString for logging.
 */
package com.soltefen.mobile.event2;

import android.graphics.Rect;

public final class ClickableView {

    public final String selector;
    public final Rect rect;
    public final String viewId;

    /**
     * Arguments come as selector, viewId, rect, which differs from the field order, so callers
     * must pass the id second.
     */
    public ClickableView(String selector, String viewId, Rect rect) {
        this.selector = selector;
        this.rect = rect;
        this.viewId = viewId;
    }

    @Override
    public final String toString() {
        return "ClickableView{" +
                "selector='" + selector + '\'' +
                ", rect=" + rect +
                ", viewId='" + viewId + '\'' +
                '}';
    }
}
