/*
 * Key pairing a byte array with an int kind, equal only when the kinds match and the array
 * contents match.
 */
package com.soltefen.mobile.event2;

import java.util.Arrays;

public final class ByteArrayKey {

    public final byte[] data;
    public final int kind;

    public ByteArrayKey(byte[] data, int kind) {
        this.data = data;
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteArrayKey that = (ByteArrayKey) o;

        if (kind != that.kind) return false;
        return Arrays.equals(data, that.data);
    }

    @Override
    public final int hashCode() {
        // The kind is left out of the hash, so keys that differ only in kind share a hash but are
        // still unequal.
        return Arrays.hashCode(data);
    }
}
