package com.soltefen.mobile.D;

import android.view.View;
import android.view.ViewGroup;

/**
 * A traversal context over android views: how the walkers see a node's children.
 */
public abstract class TextTraversalState implements TraversalContext {

    public boolean isViewGroup(Object node) {
        return node instanceof ViewGroup;
    }

    public int getChildrenCount(Object node) {
        return ((ViewGroup) node).getChildCount();
    }

    public View getChildAt(Object node, int index) {
        return ((ViewGroup) node).getChildAt(index);
    }
}
