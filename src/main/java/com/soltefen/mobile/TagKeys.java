package com.soltefen.mobile;

/**
 * Keys of the view tags the SDK reads (View.getTag(int)).
 */
public final class TagKeys {

    /**
     * Outside the resource id ranges of the framework (0x01) and the app (0x7f), so it never
     * clashes with a tag key of the app; still valid for View.setTag(int, Object).
     */
    public static final int soltefen_tag = 0x02536F6C;
}
