/*
 * Accessors for a captured event's payload, labels, type, bounds, title, counts, key and URL, plus
 * reset and flush, layered on the session state contract.
 */
package com.soltefen.mobile.event2;


public interface EventContext extends SessionState {

    byte[] getPayload();
    String getLabel();
    String getSource();
    String getName();
    com.soltefen.mobile.event.EventType getEventType();
    String getTarget();
    boolean isActive();
    boolean isEnabled();
    int[] getBounds();
    String getTitle();
    int getCount();
    void reset();
    void flush();
    int getIndex();
    ByteArrayKey getKey();
    String getUrl();
}
