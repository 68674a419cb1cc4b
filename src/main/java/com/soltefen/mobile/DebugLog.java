package com.soltefen.mobile;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects debug entries about the recording itself; StatsProcessor attaches the pending entries
 * to the next event and clears them.
 */
public final class DebugLog implements EventReporter {

    public final ConcurrentHashMap<String, Object> stats = new ConcurrentHashMap<>();

    @Override
    public void report(String key, Object value) {
        if (key != null && value != null) {
            stats.put(key, value);
        }
    }
}
