/*
 * Describes a view, or a rule that matches views, by index, resource name, hash, accessibility
 * label, selector path, class, tag, four text fields and a tag set, together with the CaptureRules
 * to apply on a match. The full constructor derives the flags isEmptyMatcher, isSetOnly and
 * needsCapture from which criteria are filled in. equals is a matching test, not value equality.
 * When both sides are ordered it compares every field exactly. Otherwise one shared criterion is
 * enough to pass a first gate, after which tags and ordered selector parts must still agree.
 */
package com.soltefen.mobile.masking;

import android.text.TextUtils;

import com.soltefen.mobile.CaptureRules;
import com.google.firebase.b;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class MaskViewProperty {

    public String selector;
    public Set<String> tags = new HashSet<>();
    public CaptureRules visibility;
    public int hash;
    public Integer viewIndex;
    public String contentDescription;
    public String className;
    public String resourceName;
    public String labelText;
    public String titleText;
    public String valueText;
    public String hintText;
    public String tag;
    public List<String> selectorParts;
    public boolean ordered = false;
    public boolean isEmptyMatcher;
    public boolean needsCapture;
    public boolean isSetOnly;

    /**
     * id is boxed into viewIndex, a null hash becomes 0 and accLabel is stored as a String. The
     * flag checks below read -1, 0 and empty text as unset.
     */
    public MaskViewProperty(int id, String resourceName, CharSequence accLabel, String selector, List<String> selectorParts,
                     Set<String> tags, String className, String tag, String labelText, String titleText, String hintText,
                     String valueText, Integer hash, CaptureRules visibility, boolean ordered) {
        this.viewIndex = id;
        this.resourceName = resourceName;
        this.selector = selector;
        this.selectorParts = selectorParts;
        this.tags = tags;
        this.className = className;
        this.tag = tag;
        this.visibility = visibility;
        this.contentDescription = accLabel != null ? accLabel.toString() : null;
        this.labelText = labelText;
        this.titleText = titleText;
        this.valueText = valueText;
        this.hintText = hintText;
        this.ordered = ordered;
        this.hash = hash != null ? hash : 0;

        // matcher that only carries ordered selector parts
        isEmptyMatcher = (ordered && !b.m(selectorParts) &&
                viewIndex == -1 && b.m(tags) && TextUtils.isEmpty(resourceName)
                && this.hash == 0 && TextUtils.isEmpty(contentDescription)
                && TextUtils.isEmpty(this.selector) && TextUtils.isEmpty(className) && TextUtils.isEmpty(this.tag)
                && TextUtils.isEmpty(labelText) && TextUtils.isEmpty(titleText)
                && TextUtils.isEmpty(hintText) && TextUtils.isEmpty(valueText));

        // Computed only when not an empty matcher and b.m(tags) is false; otherwise it keeps its
        // default of false. It is true when ordered, viewIndex is -1, hash is 0, every text field
        // is empty and b.m holds for selectorParts.
        if (!isEmptyMatcher && !b.m(tags)) {
            isSetOnly = ordered && b.m(selectorParts) &&
                    !b.m(tags) && viewIndex == -1 && TextUtils.isEmpty(resourceName)
                    && this.hash == 0 && TextUtils.isEmpty(contentDescription)
                    && TextUtils.isEmpty(this.selector) && TextUtils.isEmpty(className) && TextUtils.isEmpty(this.tag)
                    && TextUtils.isEmpty(labelText) && TextUtils.isEmpty(titleText)
                    && TextUtils.isEmpty(hintText) && TextUtils.isEmpty(valueText);
        }

        // false only when the class name is the sole criterion
        needsCapture = !(!TextUtils.isEmpty(className) && (b.m(selectorParts) &&
                viewIndex == -1 && TextUtils.isEmpty(resourceName)
                && this.hash == 0 && TextUtils.isEmpty(contentDescription)
                && TextUtils.isEmpty(this.tag) && TextUtils.isEmpty(this.selector)
                && TextUtils.isEmpty(labelText) && TextUtils.isEmpty(titleText)
                && TextUtils.isEmpty(hintText) && TextUtils.isEmpty(valueText)));
    }

    /**
     * reset leaves className, tag, selectorParts, isEmptyMatcher and isSetOnly alone, so here they
     * keep their Java defaults; tags is already a new empty HashSet from its initializer.
     */
    public MaskViewProperty() {
        reset();
    }

    /**
     * Case-insensitive substring test in which null or empty on either side never matches. With
     * second true it asks whether text1 contains text2; with false, the reverse. For example,
     * ("Enter email", "email", true) is true, but with false it is false.
     */
    public static boolean matchesText(String text1, String text2, boolean second) {
        if (TextUtils.isEmpty(text1) || TextUtils.isEmpty(text2)) {
            return false;
        }
        return second ? text1.toLowerCase().contains(text2.toLowerCase()) : text2.toLowerCase().contains(text1.toLowerCase());
    }

    /**
     * The tag set is cleared in place, so any caller holding the same set sees it emptied.
     * className, tag and selectorParts keep their values.
     */
    public final void reset() {
        this.viewIndex = -1;
        this.resourceName = null;
        this.visibility = MaskingManager.defaultMaskOptions;
        this.hash = 0;
        this.contentDescription = null;
        this.ordered = false;
        this.selector = "";
        if (tags != null) {
            this.tags.clear();
        }
        this.labelText = null;
        this.titleText = null;
        this.hintText = null;
        this.valueText = null;
        this.needsCapture = false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof MaskViewProperty)) {
            return false;
        }
        MaskViewProperty that = (MaskViewProperty) obj;
        // With both sides ordered, every field must be equal exactly: text through the
        // case-sensitive, null-safe TextUtils.equals, tags through b.l. Then selectorParts must
        // match element by element in order.
        boolean matchesOrderedThat = this.ordered && that.ordered;

        List<String> thisSelectorParts = this.selectorParts;
        Set<String> thisTags = this.tags;

        if (matchesOrderedThat) {
            if (!((this.viewIndex.equals(that.viewIndex) || (this.viewIndex != -1 && this.viewIndex.equals(that.viewIndex))) &&
                    this.hash == that.hash &&
                    TextUtils.equals(this.contentDescription, that.contentDescription) &&
                    TextUtils.equals(this.selector, that.selector) &&
                    TextUtils.equals(this.className, that.className) &&
                    TextUtils.equals(this.tag, that.tag) &&
                    TextUtils.equals(this.titleText, that.titleText) &&
                    TextUtils.equals(this.labelText, that.labelText) &&
                    TextUtils.equals(this.hintText, that.hintText) &&
                    TextUtils.equals(this.valueText, that.valueText) &&
                    b.l(thisTags, that.tags))) {
                return false;
            }
            List<String> thatSelectorParts = that.selectorParts;
            // Both null, or both empty, count as matching selector parts.
            if (thisSelectorParts == null && thatSelectorParts == null) {
                return true;
            }
            if (thisSelectorParts == null || thatSelectorParts == null) {
                return false;
            }
            if (thisSelectorParts.isEmpty() && thatSelectorParts.isEmpty()) {
                return true;
            }
            // Sizes are checked first so the paired loop, which stops at the shorter list, cannot
            // report a match for lists of different length.
            if (thisSelectorParts.size() != thatSelectorParts.size()) {
                return false;
            }
            Iterator<String> thisIterator = thisSelectorParts.iterator();
            Iterator<String> thatIterator = thatSelectorParts.iterator();
            while (thisIterator.hasNext() && thatIterator.hasNext()) {
                if (!thisIterator.next().equals(thatIterator.next())) {
                    return false;
                }
            }
            return true;
        }
        // When either side is an empty matcher and a selector is present, the ordered side
        // supplies the parts and the other side the selector. Each part is searched from the
        // previous hit's index plus the previous part's length. For example, parts ["A","B"]
        // against "A>B" find A at 0, then B searching from 1 at 2, which is the last part, so
        // true. An empty part list never enters the loop and returns false.
        if ((this.isEmptyMatcher || that.isEmptyMatcher) && (!TextUtils.isEmpty(selector) || !TextUtils.isEmpty(that.selector))) {
            List<String> selectorParts1 = this.ordered ? thisSelectorParts : that.selectorParts;
            String selector1 = this.ordered ? that.selector : this.selector;
            int fromIndex = 0;
            int index = 0;
            int matchCount = 0;

            for (Iterator iterator = selectorParts1.iterator(); iterator.hasNext(); ++matchCount) {
                String self = (String) iterator.next();
                index = selector1.indexOf(self, index + fromIndex);
                if (index == -1) {
                    return false;
                }

                if (matchCount == selectorParts1.size() - 1) {
                    return true;
                }

                fromIndex = self.length();
            }
            return false;
        }

        // A set-only matcher matches exactly when both tag sets hold the same elements; no other
        // field is consulted.
        if (this.isSetOnly || that.isSetOnly) {
            Set own1 = this.ordered ? thisTags : that.tags;
            Set resource1 = this.ordered ? that.tags : thisTags;
            return own1.equals(resource1);
        }

        // Gate that returns false unless at least one criterion agrees. The criteria are: the same
        // index other than -1; the same non-empty resource name on that; the same non-zero hash;
        // contentDescription, className or tag equal ignoring case; a selector prefix; or a text
        // substring through matchesText. For the selector, with that ordered, "Main>List" on this
        // matches "Main" on that by prefix.
        if ((this.viewIndex == -1 || !this.viewIndex.equals(that.viewIndex)) && (TextUtils.isEmpty(that.resourceName) || !TextUtils.equals(this.resourceName, that.resourceName)) &&
                (this.hash == 0 || this.hash != that.hash) && (TextUtils.isEmpty(this.contentDescription) || !this.contentDescription.equalsIgnoreCase(that.contentDescription)) &&
                // check case if one of the properties is startsWith to another
                (TextUtils.isEmpty(this.selector) || TextUtils.isEmpty(that.selector) ||
                        !(that.ordered && this.selector.length() >= that.selector.length()
                                ? this.selector.startsWith(that.selector)
                                : that.selector.length() >= this.selector.length() && that.selector.startsWith(this.selector)))
                &&
                (TextUtils.isEmpty(this.className) || !this.className.equalsIgnoreCase(that.className)) &&
                (TextUtils.isEmpty(this.tag) || !this.tag.equalsIgnoreCase(that.tag)) &&
                !matchesText(this.titleText, that.titleText, that.ordered) && !matchesText(this.hintText, that.hintText, that.ordered) &&
                !matchesText(this.labelText, that.labelText, that.ordered) && !matchesText(this.valueText, that.valueText, that.ordered)) {
            return false;
        }

        // Having passed the gate, tags must still be equal as sets unless b.m holds for both of
        // them.
        if (!b.m(thisTags) || !b.m(that.tags)) {
            Set own = this.ordered ? thisTags : that.tags;
            Set resource = this.ordered ? that.tags : thisTags;
            if (!own.equals(resource)) {
                return false;
            }
        }

        // Parts come from this when it is ordered, else from that, and the selector from the other
        // one. Each part must occur after the previous one and be followed by '>', '[' or the end.
        // For example, ["List","Item"] in "Main>List>Item[2]" finds List at 5 followed by '>',
        // then Item at 10 followed by '['. In "Main>Listing", List is followed by 'i' and the
        // match fails.
        if (!b.m(thisSelectorParts) || !b.m(that.selectorParts)) {
            List<String> selectorParts = this.ordered ? thisSelectorParts : that.selectorParts;
            String selector = this.ordered ? that.selector : this.selector;

            if (!TextUtils.isEmpty(selector) && !b.m(selectorParts)) {
                int index = 0;
                int length = 0;

                for (String selectorPart : selectorParts) {
                    index = selector.indexOf(selectorPart, index + length);
                    if (index == -1) {
                        return false;
                    }

                    // A part that ends the selector needs no separator; any later part must still be found.
                    if (selectorPart.length() + index == selector.length()) {
                        length = selectorPart.length();
                        continue;
                    }

                    char nextChar = selector.charAt(selectorPart.length() + index);
                    if ((nextChar != '>' && nextChar != '[')) {
                        return false;
                    }

                    length = selectorPart.length();
                }
            }
        }

        return true;
    }

    @Override
    public final String toString() {
        // Leaves out the text fields, tags and selector parts, so two instances that print the
        // same can still differ in equals.
        return String.format("MaskViewProperty [id=%s; accLabel=%s; hash=%d; visibilityFlags=%s; " +
                "selector=%s; className:%s; tag:%s;]", viewIndex, contentDescription, hash, visibility,
                selector, className, tag);
    }
}
