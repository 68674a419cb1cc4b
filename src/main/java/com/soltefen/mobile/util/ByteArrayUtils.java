/*
 * Finds the first position of a byte pattern in a byte array, trying only start positions in
 * [start, end) and returning -1 when nothing matches.
 */
package com.soltefen.mobile.util;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public final class ByteArrayUtils {

    public static final Logger logger = LoggerFactory.getLogger(ByteArrayUtils.class);

    public static int  indexOf(byte[] array, byte[] target, int start, int end) {
        if (array.length == 0 || target.length == 0) {
            return -1;
        }
        if(target.length > array.length){
            return -1;
        }
        outer:
        for (int i = start; i < end; i++) {
            if (array[i] == target[0]) {
                for (int j = 0; j < target.length; j++) {
                    // A match running past the array end fails instead of throwing, e.g. target
                    // {1,2} in array {0,1} returns -1.
                    if (array.length > j + i && array[j + i] == target[j]) {
                        continue;
                    }

                    continue outer;
                }
                return i;
            }
        }
        return -1;
    }

}
