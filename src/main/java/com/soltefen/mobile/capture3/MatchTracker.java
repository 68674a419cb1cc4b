/*
 * Holds the offsets of matched keys for a parse, plus a search that tests whether any byte pattern
 * occurs inside a key's slice of the payload body.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.capture2.HttpPayload;
import com.soltefen.mobile.util.ByteUtils;

import java.util.ArrayList;
import java.util.Collection;

public final class MatchTracker {

    public static final Logger LOGGER = LoggerFactory.getLogger(MatchTracker.class);

    public final ArrayList<Integer> matchedOffsets = new ArrayList<>();

    /**
     * Patterns are tried in iteration order and the first hit returns true; an empty collection
     * returns false. Each pattern must be a byte[], searched between keyOffset and keyOffset +
     * keyLength of the body.
     */
    public static boolean matches(MatchTracker tracker, int keyOffset, HttpPayload loader, int keyLength, Collection patterns) {
        for (Object pattern : patterns) {
            final int i  = ByteUtils.indexOf(loader.body, (byte[]) pattern, keyOffset,keyOffset+keyLength);
            if (i != -1) {
                return true;
            }
        }
        return false;
    }

}
