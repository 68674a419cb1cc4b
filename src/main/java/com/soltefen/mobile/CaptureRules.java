package com.soltefen.mobile;

import java.util.Map;

/**
 * What a masking rule says about one view: masked, unmasked (unmask or exclude), encrypted into a
 * group, or left to its parent when no rule resolves it. Built with {@link #builder()}.
 */
public final class CaptureRules {

    public final boolean mask;
    public final boolean unmask;
    public final boolean exclude;
    public final boolean omitAnalytics;
    public final String group;
    public final int maskType;
    public final TouchMode touchMode;
    public final Map<String, Object> attributes;
    public final String selector;

    public final boolean masked;
    public final boolean unmasked;
    public final boolean excluded;
    public final boolean ignored;
    public final boolean resolved;
    public final boolean enabled;
    public final boolean fallbackEnabled;
    public final boolean sensitive;
    public final boolean forced;
    public final boolean maskTextual;
    /** no rule defers to its parent's state */
    public final boolean deferred = false;
    public final String maskReason;
    /** encrypted text is sent transformed by its encryption group */
    public final String valueTransform;

    public CaptureRules(ViewStateBuilder builder) {
        mask = builder.mask;
        unmask = builder.unmask;
        exclude = builder.exclude;
        omitAnalytics = builder.omitAnalytics;
        group = builder.group;
        maskType = builder.maskType;
        touchMode = builder.touchMode;
        attributes = builder.attributes;
        selector = builder.selector;
        masked = mask && !unmask && !exclude;
        unmasked = unmask || exclude;
        excluded = exclude;
        ignored = exclude;
        resolved = mask || unmask || exclude;
        enabled = resolved;
        fallbackEnabled = !resolved;
        sensitive = masked;
        forced = omitAnalytics;
        maskTextual = masked || maskType == 5;
        maskReason = group != null ? "encrypt" : masked ? "mask" : omitAnalytics ? "omitAnalytics" : null;
        valueTransform = group;
    }

    public static ViewStateBuilder builder() {
        return new ViewStateBuilder();
    }

    public boolean isMasked() {
        return masked;
    }

    public boolean isOverride() {
        return unmask || exclude;
    }

    public boolean isSensitive() {
        return masked || omitAnalytics;
    }

    /** encrypted views are blanked in screenshots and sent with their text style */
    public boolean maskWithSpaces() {
        return group != null;
    }

    public boolean shouldCaptureStyle() {
        return group != null;
    }

    @Override
    public String toString() {
        return "CaptureRules{mask=" + mask + ", unmask=" + unmask + ", exclude=" + exclude
                + ", omitAnalytics=" + omitAnalytics + ", group=" + group + ", maskType=" + maskType
                + ", touchMode=" + touchMode + '}';
    }

    public enum TouchMode {
        NONE,
        CENTER,
        COVER
    }

    public static final class ViewStateBuilder {
        /** a new builder masks the view */
        public boolean mask = true;
        public boolean unmask;
        public boolean exclude;
        public boolean omitAnalytics;
        public String group;
        public int maskType;
        public TouchMode touchMode = TouchMode.NONE;
        public Map<String, Object> attributes;
        public String selector;

        public CaptureRules build() {
            return new CaptureRules(this);
        }
    }
}
