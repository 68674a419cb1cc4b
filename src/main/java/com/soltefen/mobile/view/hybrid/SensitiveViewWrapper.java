package com.soltefen.mobile.view.hybrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Wraps a view the app marks as sensitive; the recorder masks the wrapped (first) child.
 */
public class SensitiveViewWrapper extends FrameLayout {

    public SensitiveViewWrapper(Context context) {
        super(context);
    }

    public SensitiveViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
