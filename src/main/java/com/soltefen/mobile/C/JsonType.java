/*
 * Kinds of value the scanner reports; isScalar is false only for ARRAY and OBJECT.
 */
package com.soltefen.mobile.C;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public enum JsonType {
    ARRAY(false),
    OBJECT(false),
    STRING(true),
    NUMBER(true),
    BOOL(true),
    NULL(true);
    public final boolean isScalar;
    public static final Logger LOG = LoggerFactory.getLogger(JsonType.class);

    JsonType(boolean isScalar) {
        this.isScalar = isScalar;
    }
}
