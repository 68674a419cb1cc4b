/*
 * Immutable holder for one captured DOM event. It is filled once through the constructor and read
 * through public final fields, and toString prints only part of it for logging.
 */
package com.soltefen.mobile.capture;

import android.graphics.Point;

import com.soltefen.mobile.event.ActionType;

/**
 * DomEventRecord class to encapsulate all event parsing data
 */
public final class DomEventRecord {

    public final String className;

    public final ActionType action;
    public final String identifier;
    public final String input;
    public final long timestamp;
    public final String label;
    public final String value;
    public final boolean visible;
    public final Point location;

    /**
     * The parameter order differs from the field order: value comes before input, so callers
     * passing the two strings by position must keep that order or the fields swap.
     */
    public DomEventRecord(String clazz, ActionType action, String identifier, String value, String input, long timestamp, String label, boolean visible, Point location) {
        this.className = clazz;
        this.action = action;
        this.identifier = identifier;
        this.input = input;
        this.timestamp = timestamp;
        this.label = label;
        this.value = value;
        this.visible = visible;
        this.location = location;
    }

    @Override
    public String toString() {
        // Only className, action, identifier and input are printed; timestamp, label, value,
        // visible and location are left out of the text.
        final StringBuilder sb = new StringBuilder();
        sb.append("DomEvent{");
        sb.append("className='").append(className).append('\'');
        sb.append(", action='").append(action).append('\'');
        sb.append(", identifier='").append(identifier).append('\'');
        sb.append(", input='").append(input).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
