package com.soltefen.mobile;

/**
 * Implemented by a context or fragment that draws in a Flutter view, giving that view's id.
 */
public interface ViewIdentified {
    int getViewId();
}
