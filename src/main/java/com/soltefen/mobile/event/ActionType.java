/*
 * Lists kinds of user action, each with a numeric category that several constants share and a
 * display description; byDescription maps descriptions back to constants.
 */
package com.soltefen.mobile.event;

import java.util.HashMap;

/**
 * <p>These are the possible types of actions.</p>
 */
public enum ActionType
{
    Back            (2, "Navigate back"),
    Activity        (4, "View Loaded"),
    Tap             (0, "Tap"),
    SetText         (3, "SetText"),
    LongPress       (0, "Long Press"),
    Swipe           (1, "Swipe"),
    ZoomOut         (1, "Zoom Out"),
    ZoomIn          (1, "Zoom In"),
    Scroll          (1, "Scroll"),
    Tilt            (2, "Tilt"),
    UnHandledException ( 4, "UnHandledException" ),
    Alert           (4, "Alert"),
    NonNative       (4, "NonNative"),
    PageUnload      (3, "PageUnload"),
    Background      (2, "Background");

    public final int category;
    /**
     * Filled by the static block once all constants exist; text that matches no description
     * exactly looks up to null.
     */
    public static final HashMap byDescription = new HashMap();
    /**
     * Not final, so reassigning it leaves byDescription keyed by the old text.
     */
    public String description;

    ActionType(int category, String description) {
        this.description = description;
        this.category = category;
    }


    @Override
    public final String toString() {
        // Prints the description, so LongPress prints "Long Press".
        return description ;
    }

    static {
        for (ActionType actionType : values())
            byDescription.put(actionType.description, actionType);
    }
}
