package com.soltefen.mobile.tracking;

/**
 * Numbering of the session's events, restarted when a new configuration is loaded.
 */
public final class EventCounters {

    public static volatile int eventIndex;
    public static volatile int sequenceIndex;

    private EventCounters() {
    }
}
