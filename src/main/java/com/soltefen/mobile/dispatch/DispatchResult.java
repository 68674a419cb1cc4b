/*
 * Carries the outcome of one dispatch: a fixed success flag plus settable count, size, duration,
 * message and security fields; NOT_SENT is one shared failed instance.
 */
package com.soltefen.mobile.dispatch;

public final class DispatchResult {

    public static final DispatchResult NOT_SENT = new DispatchResult(false);

    public final boolean success;
    public String message;
    public int eventCount = 0;
    public int sizeTotal;
    public int durationTotal;
    public boolean securityBreach = false;

    public DispatchResult(boolean success) {
        this.success = success;
    }

    public DispatchResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

}
