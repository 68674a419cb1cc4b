package com.soltefen.mobile.view;

import android.graphics.Rect;

/**
 * An interface for custom view descriptors.
 */
public interface ViewDescriptor {

    String getTag();

    String getLabel();

    Rect getBounds();

    /**
     * Type code read by ViewUtils.hasTypeCode; 4 marks a camouflage and 6 an interactive
     * descriptor.
     */
    int getType();
}
