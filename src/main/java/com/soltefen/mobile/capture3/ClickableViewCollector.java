/*
 * Collects the on-screen rectangles of interactive views as ClickableView entries while a
 * depth-first walker visits a view tree. A view that is not displayed stops the walk into its
 * children. A fully opaque view removes every earlier rectangle it completely covers. Views whose
 * masking rule marks them excluded are not recorded, but their children are still visited. Once a
 * date or time picker has been seen, descendants whose selector contains the picker's selector
 * also count as clickable. All of this state lives across visits, so an instance serves one walk,
 * and the caller reads clickableRects afterwards.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.soltefen.mobile.CaptureRules;
import com.soltefen.mobile.event2.ClickableView;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.masking.MaskingPolicy;
import com.soltefen.mobile.D.ViewTraverser.TextVisitor;
import com.soltefen.mobile.D.ViewTraverser.TraversalState;
import com.soltefen.mobile.D.ViewTraverser.VisitResult;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayList;

public final class ClickableViewCollector extends TextVisitor {
    private final MaskingPolicy viewFilter;
    private final MaskResolver viewInfo;
    private final SelectorSettings selectorSettings;
    final private Rect screenBounds;
    private final TraversalState traverseFlags;

    /**
     * Set by the first DatePicker or TimePicker visited and never reset for the rest of the walk.
     */
    private boolean pickerActive = false;
    /**
     * Read only once pickerActive is true, so its initial text never takes part in matching.
     */
    private String pickerSelector = "selectorNotSet";

    /**
     * Output of the walk, in visiting order, with covered entries already removed.
     */
    final ArrayList<ClickableView> clickableRects;

    public ClickableViewCollector(MaskingPolicy filter, DisplayMetrics dm,
                                  SelectorSettings selectorSettings, MaskResolver viewInfo) {
        // Whole screen in pixels with its origin at 0,0, used to clip collected rectangles.
        screenBounds = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        clickableRects = new ArrayList<>();
        viewFilter = filter;
        this.selectorSettings = selectorSettings;
        this.viewInfo = viewInfo;
        traverseFlags = new TraversalState(true, true);
    }


    @Override
    public final SelectorSettings settings() {
        return selectorSettings;
    }

    @Override
    public final VisitResult visit(int depth, Object entity, String selector, String indexParentView) {
        View view = (View) entity;
        if (!(ViewUtils.isDisplayed(view))) {
            return VisitResult.IgnoreChildren;
        }
        Rect rect = ViewUtils.getVisibleBounds(view);
        double alpha = view.getAlpha();
        // removing covered rect
        if ((alpha == 1.0) && !(clickableRects.isEmpty())) {
            // Removals are gathered first because removing from clickableRects inside its own
            // for-each loop would throw ConcurrentModificationException.
            ArrayList<ClickableView> rectsToRemove = new ArrayList<>();
            for (ClickableView cv : clickableRects) {
                // Requires full containment; a rectangle that is only partly overlapped is kept.
                if (rect.contains(cv.rect)) {
                    rectsToRemove.add(cv);
                }
            }
            clickableRects.removeAll(rectsToRemove);
        }

        Pair viewRule = viewFilter.resolveViewRule(view, viewInfo, selector);
        Object rule;
        // A view is recorded unless it has a rule and that rule is excluded; views with no rule or
        // no rule object are kept.
        if (viewRule == null ||
                (rule = viewRule.second) == null ||
                !((CaptureRules) rule).excluded) {
            String viewId = indexParentView;
            boolean isClickable = false;
            // Uses a substring match, so any selector that contains the picker's selector counts
            // as clickable, even if the view itself is not interactive.
            if ((pickerActive && selector.contains(pickerSelector)) || (ViewUtils.isInteractive(view))) {
                isClickable = true;
            }
            // add the rect if the view is clickable and on screen
            if (isClickable && rect.intersect(screenBounds)) {
                clickableRects.add(new ClickableView(selector, viewId, rect));
            }
            // Marked after the clickable check, so the picker itself is recorded only if it is
            // interactive on its own.
            if ((view instanceof DatePicker) || (view instanceof TimePicker)) {
                pickerActive = true;
                pickerSelector = selector;
            }
        }
        // Continue is returned for excluded views too, so their children are still visited.
        return VisitResult.Continue;
    }

    @Override
    public final TraversalState state() {
        return traverseFlags;
    }


}
