/*
 * JSON parse listener that records where, in an HTTP payload body, the values of matching keys
 * lie. A key matches when any pattern occurs within its bytes. onKey remembers the key's offset in
 * the tracker. onValue adds the value's range to matches and removes that offset, so offsets left
 * over were seen by onKey but not by a matching onValue.
 */
package com.soltefen.mobile.capture3;

import android.util.Pair;

import com.soltefen.mobile.C.JsonHandler;
import com.soltefen.mobile.C.JsonType;
import com.soltefen.mobile.capture2.HttpPayload;

import java.util.ArrayList;
import java.util.Collection;

public final class MatchCallback
        implements JsonHandler {

    public final HttpPayload reader;
    public final Collection patterns;
    public final ArrayList matches;
    public final MatchTracker owner;

    public MatchCallback(MatchTracker matchTracker, HttpPayload loader, Collection patterns, ArrayList matches) {
        owner = matchTracker;
        this.reader = loader;
        this.patterns = patterns;
        this.matches = matches;
    }

    @Override
    public final void onKey(int offset, int length) {
        if (MatchTracker.matches(owner, offset, reader, length, patterns)) {
            owner.matchedOffsets.add(offset);
        }
    }

    @Override
    public final void onValue(JsonType type, byte[] src, int offset, int length, int valueOffset, int valueLength) {
        if (MatchTracker.matches(owner, offset, reader, length, patterns)) {
            // The end is exclusive; for example, valueOffset 10 with valueLength 5 gives the pair
            // (10, 15).
            matches.add(new Pair(valueOffset, valueOffset + valueLength));
            // Cast to Integer so remove deletes by value rather than by list index.
            owner.matchedOffsets.remove((Integer) offset);
        }
    }

    @Override
    public final void onArrayValue(JsonType type) {

    }
}
