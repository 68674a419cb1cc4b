package com.soltefen.mobile.util;

/**
 * Byte array search.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** the first index of the pattern within data[from, to), or -1 */
    public static int indexOf(byte[] data, byte[] pattern, int from, int to) {
        if (data == null || pattern == null || pattern.length == 0) {
            return -1;
        }
        int end = Math.min(to, data.length) - pattern.length;
        for (int i = Math.max(from, 0); i <= end; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
