package com.soltefen.mobile.event2;

/**
 * Declares no members.
 */
public interface EventMarker {
}
