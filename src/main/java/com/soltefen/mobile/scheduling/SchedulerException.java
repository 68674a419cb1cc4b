/*
 * Unchecked exception carrying only a message, with no extra state.
 */
package com.soltefen.mobile.scheduling;

public final class SchedulerException extends RuntimeException {

    public SchedulerException (String msg) {
        super(msg);
    }
}
