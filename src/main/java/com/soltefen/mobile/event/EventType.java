/*
 * Event kinds, each with a numeric code and a name, indexed both ways by static maps that are
 * filled once all constants exist.
 */
package com.soltefen.mobile.event;

import java.util.HashMap;

public enum EventType {
    userEvent(0x00, "userEvent"),
    crashReport(0x01, "crashReport"),
    custom(0x02, "custom"),
    configuration(0x03, "configuration"),
    rawCapture(0x04, "rawCapture"),
    domEvent(0x05, "domEvent"),
    deviceStats(0x06, "deviceStats"),
    batchEvent(0x07, "batchEvent"),
    clickMap(0x08, "clickMap"),
    thirdPartyEvent(0x9, "thirdPartyEvent"),
    debug(0xA, "debug");



    public final String name;
    public final int code;

    /**
     * Keys are boxed Integers, so a lookup must pass an int or an Integer; a Long such as 4L finds
     * nothing.
     */
    public static final HashMap byCode = new HashMap();
    public static final HashMap byName = new HashMap();

    EventType(int code, String name) {
        this.code = code;
        this.name = name;
    }

    static {
        for (EventType eventType : values()) {
            byCode.put(eventType.code, eventType);
            byName.put(eventType.name, eventType);
        }
    }
}
