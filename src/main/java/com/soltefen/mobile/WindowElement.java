package com.soltefen.mobile;

/**
 * A window-like object to track (Window, PopupWindow, Dialog, popup decor view or Flutter view),
 * with the id and kind that pick the element built for it.
 */
public final class WindowElement {

    public Object target;
    /**
     * The Flutter view or fragment window id; -1 when there is none.
     */
    public int id = -1;
    /**
     * 1 marks a target captured through its Flutter view, 0 any other.
     */
    public int type;

    public WindowElement() {
    }

    public WindowElement(int type) {
        this.type = type;
    }

    public WindowElement(int id, Object target) {
        this.id = id;
        this.target = target;
        this.type = 1;
    }
}
