/*
 * Immutable value holding an element's name, label, position and enabled flag. Its constructor
 * takes the position first, before name and label.
 */
package com.soltefen.mobile.capture3;

public final class ElementInfo {
    public final String name;
    public final String label;
    public final int position;
    public final boolean enabled;

    public ElementInfo(int position, String name, String label,boolean enabled) {
        this.name = name;
        this.label = label;
        this.position = position;
        this.enabled = enabled;
    }

}
