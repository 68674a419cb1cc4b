package com.soltefen.mobile;

import android.text.TextUtils;

/**
 * A resumed fragment: its screen name and the window (Flutter view) id it draws in, -1 for none.
 */
public final class FragmentData {

    public final String name;
    public final int windowId;

    public FragmentData(String name, int windowId) {
        this.name = name;
        this.windowId = windowId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FragmentData)) {
            return false;
        }
        FragmentData other = (FragmentData) o;
        return windowId == other.windowId && TextUtils.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return 31 * (name != null ? name.hashCode() : 0) + windowId;
    }
}
