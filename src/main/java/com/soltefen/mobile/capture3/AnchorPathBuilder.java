/*
 * Builds a selector path for a view hierarchy. addAnchor names each view by the first anchor type
 * in anchorPriority that yields a non-empty value, then pushes it onto the front of anchors
 * together with its same-class sibling index. buildPath joins that stack into a
 * "name[position]>name[position]" string. When incremental is set, addAnchor also appends to path
 * at once and removeLastAnchor trims the newest segment, so the two must be called in matching
 * order. Otherwise path is rebuilt from the stack on each buildPath call.
 */
package com.soltefen.mobile.capture3;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.soltefen.mobile.view.ViewDescriptor;
import com.soltefen.mobile.view.ViewUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class AnchorPathBuilder<Node> {

        /**
         * Upper bounds for one to ten decimal digits; removeLastAnchor walks them to count the
         * digits of a position, e.g. 42 passes 9 and stops at 99, giving two digits.
         */
        public static final int[] DIGIT_LIMITS = {9, 99, 999, 9999, 99999, 999999, 9999999, 99999999, 999999999, Integer.MAX_VALUE};

        /**
         * Reused buffer: buildPath clears and refills it unless incremental is set, in which case
         * addAnchor and removeLastAnchor keep it in step with anchors.
         */
        public final StringBuilder path = new StringBuilder(4000);
        /**
         * Used as a stack, so push and pop work at the head: iterator() starts at the most
         * recently added node and descendingIterator() at the first one.
         */
        public final ArrayDeque<ElementInfo> anchors = new ArrayDeque<>();
        public final boolean reversed;
        public final boolean incremental;
        public final boolean skipClassNames;
        /**
         * Default order when no settings are given; earlier entries win in addAnchor.
         */
        public List<String> anchorPriority = Arrays.asList("id", "hint", "content_description", "class_name");
        /**
         * How many non-class_name anchors buildPath needs, besides the one that ends the path,
         * before it drops class-name segments; must be at least 1.
         */
        public int minAnchors = 1;

        public AnchorPathBuilder(boolean reversed, SelectorSettings selectorSettings) {
            // Settings replace both defaults before the checks below run, so a configured value of
            // 0 is rejected as well.
            if (selectorSettings != null) {
                minAnchors = selectorSettings.minimumAnchorsInPath;
                anchorPriority = selectorSettings.anchors;
            }
            if (minAnchors < 1) {
                throw new IllegalArgumentException("minimum Anchors In Path must be >= 1");
            }
            if (com.google.firebase.b.m(anchorPriority)) {
                throw new IllegalArgumentException("anchor priority list must contain at least 1 anchor");
            }
            this.incremental = false;
            this.skipClassNames = true;
            this.reversed = reversed;
        }

        public final String buildPath() {
            // In incremental mode path already holds the result; only the trailing '>' that
            // addAnchor leaves is cut off.
            if (incremental && path.length() > 0) {
                if (endsWithSeparator()) {
                    path.setLength(path.length() - 1);
                }
                return path.toString();
            }
            final ArrayDeque<ElementInfo> anchors = this.anchors;
            boolean hasEnoughAnchors = false;
            final boolean reversed = this.reversed;
            final boolean skipClassNames = this.skipClassNames;
            // Counting walks the opposite way to the output loop, so the skipped first element is
            // the anchor that ends the path.
            if (skipClassNames && !anchors.isEmpty()) {
                // first find anchors in addition to class anchor
                Iterator<ElementInfo> iterator = reversed ? anchors.iterator() : anchors.descendingIterator();
                iterator.next(); // skip first
                int k = 0;
                while (iterator.hasNext()) {
                    if (!"class_name".equalsIgnoreCase(iterator.next().label))
                        k++;
                }
                // Example, non-reversed, anchors added A(id), B(class_name), C(id): the count
                // skips A, ignores B and counts C, so k is 1 and meets minAnchors 1.
                hasEnoughAnchors = k >= this.minAnchors;
            }
            path.setLength(0);
            Iterator<ElementInfo> iterator = reversed ? anchors.descendingIterator() : anchors.iterator();
            while (iterator.hasNext()) {
                final ElementInfo anchor = iterator.next();
                // With enough anchors, a class_name anchor that is not enabled and not last is
                // dropped; the example above gives "C[pc]>A[pa]" while B stays out.
                if (skipClassNames && hasEnoughAnchors && iterator.hasNext() &&
                        "class_name".equalsIgnoreCase(anchor.label) && !anchor.enabled) {
                    continue;
                }
                path.append(anchor.name);
                // A class_name anchor that reaches this point while being skipped is the last one,
                // and it keeps its name but gets no "[n]" unless enabled.
                if (!skipClassNames || !hasEnoughAnchors || !"class_name".equalsIgnoreCase(anchor.label) || anchor.enabled) {
                    path.append("[").append(anchor.position).append("]");
                }
                if (iterator.hasNext()) {
                    path.append(">");
                }
            }

            return path.toString();
        }

        public final boolean endsWithSeparator() {
            return path.length() > 0 &&
                    '>' == path.charAt(path.length() - 1);
        }

        /**
         * Pops the newest anchor; path is only edited in incremental mode, while otherwise the
         * next buildPath reflects the pop.
         */
        public final void removeLastAnchor() {
            if (!anchors.isEmpty()) {
                final ElementInfo last = anchors.pop();
                if (incremental) {
                    final int namePosLen = last.name.length() + 1;
                    int len = 0;
                    // we need to know the digit len of last.position
                    for (final int DIGIT_LIMIT : DIGIT_LIMITS) {
                        len++;
                        if (last.position <= DIGIT_LIMIT) {
                            break;
                        }
                    }
                    // For "Button[12]>" this is 6 for the name, 1 for '[', 2 digits and 2 for
                    // "]>", 11 characters in all.
                    len += namePosLen;
                    if (endsWithSeparator()) {
                        // we should remove the extra separator
                        len += 2;
                    } else {
                        len += 1;
                    }
                    path.setLength(path.length() - len);
                }
            }
        }

        /**
         * A null node is ignored; any other node is cast to View, so a Node that is not a View
         * throws ClassCastException.
         */
        public final void addAnchor(final Node node) {
            if (node == null) {
                return;
            }
            String name = null;
            String anchorType = null;
            // Stops at the first entry giving a non-empty name; empty or unknown entries give
            // nothing. If none does, name stays null and anchorType keeps the last entry tried.
            for (String anchor : anchorPriority) {
                anchorType = anchor;
                name = null;
                if (!TextUtils.isEmpty(anchor)) {
                    String lowerCaseAnchor = anchor.toLowerCase();
                    // Matching ignores case, but anchorType keeps the entry as written.
                    switch (lowerCaseAnchor) {
                        case "content_description":
                            CharSequence contentDescription = ((View) node).getContentDescription();
                            if (!TextUtils.isEmpty(contentDescription)) {
                                name = contentDescription.toString();
                            }
                            break;
                        case "hint":
                            View view = (View) node;
                            if (view instanceof TextView) {
                                CharSequence hint = ((TextView) view).getHint();
                                if (!TextUtils.isEmpty(hint)) {
                                    name = hint.toString();
                                }
                            }
                            break;
                        case "class_name":
                            View anchorView = (View) node;
                            // A ViewDescriptor supplies its tag in place of the class name.
                            if (anchorView instanceof ViewDescriptor) {
                                name = ((ViewDescriptor) anchorView).getTag();
                            } else {
                                name = anchorView.getClass().getSimpleName();
                            }
                            break;
                        case "id":
                            name = ViewUtils.getViewName((View) node);
                            break;
                    }
                }
                if (!TextUtils.isEmpty(name)) {
                    break;
                }
            }

            final View view = (View) node;
            // Stays -1 when the parent is not a ViewGroup; otherwise counts earlier siblings of
            // the exact same class, e.g. children TextView, Button, TextView(this) give 1.
            int visualPosition = -1;
            final ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                visualPosition = 0;
                final ViewGroup parentViewGroup = (ViewGroup) parent;
                for (int i = 0; i < parentViewGroup.getChildCount(); i++) {
                    final View devChild = parentViewGroup.getChildAt(i);
                    if (devChild.equals(view)) {
                        break;
                    } else if (devChild.getClass().equals(view.getClass())) {
                        visualPosition++;
                    }
                }
            }
            boolean isAdapter = false;
            final ViewParent vParent = view.getParent();
            if (vParent instanceof ViewGroup) {
                isAdapter = ViewUtils.isAdapterGroup((ViewGroup) vParent);
            }
            anchors.push(new ElementInfo(visualPosition, name, anchorType, isAdapter));
            if (incremental) {
                // we should add this at the end of the path
                if (path.length() > 0 && !endsWithSeparator()) {
                    path.append(">");
                }
                path.append(name).append("[").append(visualPosition).append("]").append(">");
            }
        }

        public static final class ViewPathBuilder extends AnchorPathBuilder<View> {

            public ViewPathBuilder(boolean reversed, SelectorSettings selectorSettings) {
                super(reversed, selectorSettings);
            }
        }

}
