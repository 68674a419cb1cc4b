package com.soltefen.mobile.event;

/**
 * A key paired with a mutable timestamp.
 * This is not thread-safe.
 */
public final class KeyTimestamp {
    public final String key;
    public long timestamp;

    public KeyTimestamp(String key, long timestamp) {
        this.key = key;
        this.timestamp = timestamp;
    }
}
