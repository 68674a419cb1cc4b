/*
 * Records a view's on-screen bounds and text in an immutable snapshot, adding text styling when
 * the capture rules ask for it. fromView picks the bounds by one of four routes: the visible
 * bounds when reading as displayed, the descriptor's own bounds for a ViewDescriptor, the global
 * visible rect with an optional screen-rect fallback, or an empty rect when the view is null.
 * equals and hashCode use only bounds and text, so snapshots of different views with the same rect
 * and text compare equal.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.event2.TextInfo;
import com.soltefen.mobile.view.ViewDescriptor;
import com.soltefen.mobile.view.ViewUtils;

/**
 * ViewSnapshot is a non mutable data object that holds the view state used for capturing.
 */
public final class ViewSnapshot {

    public final Rect bounds;
    public final String text;
    public final CaptureRules rules;
    public final TextInfo style;
    /**
     * Hash of the source view; equals and hashCode do not use it.
     */
    public final int viewHash;

    public ViewSnapshot(Rect bounds, String text, CaptureRules rules, TextInfo textInfo, int viewHash) {
        this.bounds = bounds;
        this.text = text;
        this.rules = rules;
        this.style = textInfo;
        this.viewHash = viewHash;
    }

    /**
     * Example: a visible TextView showing "Pay" with TEXT_ALIGNMENT_CENTER, whose rules capture
     * style, yields a TextInfo with alignment "center".
     */
    public static ViewSnapshot fromView(View v, CaptureRules rules, boolean readAsDisplayed, boolean processParentClipRegion) {
        CharSequence text = (v instanceof TextView) ? ((TextView) v).getText() : null;
        String str = text != null ? text.toString() : null;
        final Rect bounds;
        if (readAsDisplayed) {
            bounds = ViewUtils.getVisibleBounds(v);
        } else if (v instanceof ViewDescriptor) {
            bounds = ((ViewDescriptor)v).getBounds();
        } else if (v != null) {
            bounds = new Rect();
            if (!v.getGlobalVisibleRect(bounds) && processParentClipRegion) {
                // Not visible on its own: compute the rect on screen instead
                ViewUtils.computeScreenRect(bounds, v);
            }
        } else {
            bounds = new Rect();
        }

        TextInfo style = null;
        // Style is built only for non-empty text, and str is non-null only when v is a TextView,
        // so the cast below holds.
        if (!TextUtils.isEmpty(str) && rules != null && rules.shouldCaptureStyle() && ViewUtils.isVisibleInTree(v)) {
            TextView textView = (TextView) v;
            if (textView != null) {
                Integer color = textView.getCurrentTextColor();
                Integer lineCount = textView.getLineCount();
                Integer textSize = Math.round(textView.getTextSize());
                int textAlignment = textView.getTextAlignment();
                String alignment = "left";
                // Explicit end alignments map to "right", center maps to "center", and every other
                // explicit value stays "left". Only TEXT_ALIGNMENT_GRAVITY falls back to the
                // view's horizontal gravity.
                if (textAlignment != View.TEXT_ALIGNMENT_GRAVITY) {
                    if (textAlignment != View.TEXT_ALIGNMENT_VIEW_END && textAlignment != View.TEXT_ALIGNMENT_TEXT_END) {
                        if (textAlignment == View.TEXT_ALIGNMENT_CENTER) {
                            alignment = "center";
                        }
                    } else {
                        alignment = "right";
                    }
                } else {
                    int gravity = textView.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
                    if (gravity == Gravity.CENTER_HORIZONTAL) {
                        alignment = "center";
                    } else if (gravity != Gravity.RIGHT) {
                        if (gravity == Gravity.CENTER) {
                            alignment = "center";
                        } else if (gravity == Gravity.END) {
                            alignment = "right";
                        }
                    } else {
                        alignment = "right";
                    }
                }
                style = new TextInfo(str, color, lineCount, textSize, bounds, alignment);
            }
            // isRender is true exactly when the rules carry a valueTransform.
            String transform = rules.valueTransform;
            style.isRender = transform != null;
            style.transformation = transform;
        }
        return new ViewSnapshot(bounds, str, rules, style, v.hashCode());
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ViewSnapshot)) {
            return false;
        }
        ViewSnapshot vs = (ViewSnapshot) o;
        // Only bounds and text are compared; rules, style and viewHash are ignored.
        return bounds.equals(vs.bounds) && TextUtils.equals(text, vs.text);
    }

    @Override
    public final int hashCode() {
        // Hashes the rect's string form joined with the text, which agrees with equals because
        // equal bounds and text give the same string; a null text adds "null".
        return (bounds + text).hashCode();
    }
}
