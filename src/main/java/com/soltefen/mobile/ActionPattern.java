package com.soltefen.mobile;

import java.util.Arrays;

/**
 * One masking action of a captured HTTP payload: the field it applies to and its type
 * (1 drops the whole payload, 2 masks the field's value). Sorted by type, then by field.
 */
public final class ActionPattern implements Comparable<ActionPattern> {

    public final byte[] fieldBytes;
    public final int type;

    public ActionPattern(byte[] fieldBytes, int type) {
        this.fieldBytes = fieldBytes;
        this.type = type;
    }

    @Override
    public int compareTo(ActionPattern other) {
        if (type != other.type) {
            return type < other.type ? -1 : 1;
        }
        return new String(fieldBytes).compareTo(new String(other.fieldBytes));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActionPattern && type == ((ActionPattern) o).type
                && Arrays.equals(fieldBytes, ((ActionPattern) o).fieldBytes);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.hashCode(fieldBytes);
    }
}
