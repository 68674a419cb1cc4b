package com.soltefen.mobile.adapters;

import android.view.View;

import java.util.HashSet;

/**
 * Passes each view only once, keyed by hashCode; views with equal hashes count as already seen.
 */
public final class ViewHashFilter implements ViewFilter {
    public HashSet seenHashes;
    @Override
    public boolean adapt(View view) {
        // True only on the first sighting of a hash; seenHashes must be set before use.
        return seenHashes.add(view.hashCode());
    }

    @Override
    public boolean flushFocus(View view) {
        return false;
    }

    @Override
    public boolean supports(Class<?> klass) {
        // Never supports a class, so the registry's class matching never selects this filter.
        return false;
    }
}
