package com.soltefen.mobile.util;

/**
 * A character sequence of one character repeated, e.g. the asterisks of a masked text.
 */
public final class CharRepeater implements CharSequence {

    public final char value;
    public final int count;

    public CharRepeater(char value, int count) {
        this.value = value;
        this.count = count;
    }

    @Override
    public int length() {
        return count;
    }

    @Override
    public char charAt(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("index " + index + " of " + count);
        }
        return value;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new CharRepeater(value, end - start);
    }

    @Override
    public String toString() {
        char[] chars = new char[count];
        java.util.Arrays.fill(chars, value);
        return new String(chars);
    }
}
