/*
 * Holds a snapshot of one view's identity strings, texts, bounds and masking flags, built through
 * the nested Builder. Builder.build masks identifying strings, derives a display text when none
 * was given, and converts the CharSequence fields to String. It then passes everything to the
 * constructor and copies the remaining settable fields onto the new object. The final fields are
 * set only by the constructor, while descriptorTag, progress, checked, maskReason, encrypted and
 * encryptionKey stay writable after build.
 */
package com.soltefen.mobile.D;

import android.graphics.Rect;
import android.text.TextUtils;
import android.widget.EditText;

public final class ViewInfo {

    public final Class<?> viewClass;
    public final String id;
    /**
     * Builder turns a viewHash of 0 into -1, so build never produces 0 here.
     */
    public final int viewHash;
    public final String text;
    public final String desc;
    public final String hint;
    public final String selector;
    public final String viewId;
    public final String tag;
    public final Rect bounds;
    public final boolean password;
    public final boolean sensitive;
    public final boolean hidden;
    /**
     * Either given to the Builder or derived in build from text or desc.
     */
    public final String displayText;
    public final int index;
    public final String annotation;
    public final String annotationValue;
    public String descriptorTag;
    public int progress;
    public boolean checked;
    public String maskReason;
    /**
     * Set when the view's texts are encrypted ("encrypt" mask reason) with the group's key.
     */
    public boolean encrypted;
    public String encryptionKey;

    /**
     * Assigns each argument to the field of the same name with no checks; masking, defaults and
     * String conversion are done by Builder.build.
     */
    public ViewInfo(Class<?> viewClass,
                     String id,
                     int viewHash,
                     String text,
                     String desc,
                     String hint,
                     String displayText,
                     String tag,
                     Rect bounds,
                     boolean password,
                     boolean sensitive,
                     boolean hidden,
                     String selector,
                     String viewId,
                     int index,
                     String annotation,
                     String annotationValue) {

        this.viewClass = viewClass;
        this.id = id;
        this.viewHash = viewHash;
        this.text = text;
        this.desc = desc;
        this.hint = hint;
        this.displayText = displayText;
        this.tag = tag;
        this.bounds = bounds;
        this.password = password;
        this.sensitive = sensitive;
        this.hidden = hidden;
        this.selector = selector;
        this.viewId = viewId;
        this.index = index;
        this.annotation = annotation;
        this.annotationValue = annotationValue;
    }

    /**
     * Lists only some of the fields, and every % in the built text, including any inside field
     * values, is replaced with -.
     */
    @Override
    public String toString() {
        return ("ViewInfo{" +
                "viewClass=" + viewClass +
                ", id='" + id + '\'' +
                ", viewHash=" + viewHash +
                ", text=" + text +
                ", isShown=" + true +
                ", desc=" + desc +
                ", hint=" + hint +
                ", selector=" + selector +
                ", viewId=" + viewId +
                '}').replace('%', '-');
    }

    /**
     * Fields are set directly and read by build, which also writes back into selector, viewId,
     * desc, hint, id and displayText, so a builder used again after build keeps those changes.
     */
    public static final class Builder {
        public int viewHash;
        public CharSequence text;
        public CharSequence desc;
        public CharSequence hint;
        public String selector;
        public String viewId;
        public Class<?> viewClass;
        public String id;
        public String tag;
        public boolean password;
        public boolean sensitive;
        public boolean hidden;
        /**
         * Has an effect only together with sensitive or hidden.
         */
        public boolean masked;
        public Rect bounds;
        public String displayText;
        /**
         * Stays -1 when no index is set.
         */
        public int index = -1;
        public String annotation;
        public String annotationValue;
        public String descriptorTag;
        public int progress;
        public boolean checked;
        public String maskReason;
        public String encryptionKey;

        public final ViewInfo build() {
            // Identifying strings are replaced with asterisks only when masked is set and the view
            // is also sensitive or hidden; masked alone changes nothing.
            if (this.masked && (this.sensitive || this.hidden)) {
                this.selector = "*****";
                this.viewId = "*****";
                this.desc = this.hint = this.id = "*****";
            }

            // A non-empty displayText that was given is kept. Otherwise it is derived, and it
            // stays null for sensitive or hidden views, when viewClass is null, or when the chosen
            // source is empty.
            if (TextUtils.isEmpty(displayText)) {
                String viewText = null;
                Class<?> clazz = this.viewClass;
                CharSequence desc0 = this.desc;
                CharSequence text = this.text;
                // Masking above happens only for sensitive or hidden views, and those skip this
                // branch, so desc0 here is always the desc that was set on the builder.
                if (!this.sensitive && !this.hidden && clazz != null) {
                    // EditText uses desc, other views use text
                    if (EditText.class.isAssignableFrom(clazz)) {
                        if (!TextUtils.isEmpty(desc0)) {
                            viewText = desc0.toString();
                        }
                    } else if (!TextUtils.isEmpty(text)) {
                        viewText = text.toString();
                    }
                }
                displayText = viewText;
            }

            // A viewHash of 0 becomes -1, and CharSequence fields become Strings, with null kept
            // as null.
            ViewInfo info = new ViewInfo(this.viewClass,
                    this.id,
                    this.viewHash != 0 ? this.viewHash : -1,
                    this.text != null ? this.text.toString() : null,
                    this.desc != null ? this.desc.toString() : null,
                    this.hint != null ? this.hint.toString() : null,
                    this.displayText,
                    this.tag,
                    this.bounds,
                    this.password,
                    this.sensitive,
                    this.hidden,
                    this.selector,
                    this.viewId,
                    this.index,
                    this.annotation,
                    this.annotationValue);
            info.descriptorTag = descriptorTag;
            info.progress = progress;
            info.checked = checked;
            info.maskReason = maskReason;
            // True only for a maskReason exactly equal to "encrypt"; a null maskReason gives
            // false.
            info.encrypted = "encrypt".equals(maskReason);
            info.encryptionKey = encryptionKey;
            return info;
        }
    }
}
