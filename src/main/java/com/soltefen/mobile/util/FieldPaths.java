package com.soltefen.mobile.util;

/**
 * Names of framework fields that ReflectionHelper.resolve walks, by id.
 */
public final class FieldPaths {

    /** 1: the callback a window-callback wrapper wraps; 2: a context wrapper's base context */
    public static final String[] FIELDS = {null, "mWrapped", "mBase", "mOuterContext"};

    private FieldPaths() {
    }
}
