package com.soltefen.mobile.event2;

import android.graphics.Rect;

import java.util.Map;

/**
 * A plugin view composed for a snapshot: where it is on screen and its plugin tree.
 */
public final class ComposedView {

    public final Rect bounds;
    public final Map<String, Object> tree;

    public ComposedView(Rect bounds, Map<String, Object> tree) {
        this.bounds = bounds;
        this.tree = tree;
    }
}
