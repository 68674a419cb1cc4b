package com.soltefen.mobile.event2;

/**
 * Kinds of captured user and app events, as the processor chain sees them. The order is part of
 * the contract: capture3/EventReportProcessor switches on the ordinals.
 */
public enum EventType {
    Activity,
    Touch,
    Key,
    Custom,
    Fragment,
    View,
    Dialog,
    Crash,
    Web,
    Debug,
    Metrics,
    PageUnload,
    PayLoad,
    StartScreenName,
    Tilt,
    AppBackground
}
