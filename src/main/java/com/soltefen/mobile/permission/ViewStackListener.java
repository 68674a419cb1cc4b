package com.soltefen.mobile.permission;

/**
 * The kind of window on top of the view stack.
 */
public interface ViewStackListener {

    enum WindowType {
        Activity,
        Dialog,
        Popup,
        FloatingWindow,
        Background,
        Unknown
    }

    WindowType getCurrentState();
}
