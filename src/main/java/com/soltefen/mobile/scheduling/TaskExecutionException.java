/*
 * Unchecked exception carrying only a message, with no extra state.
 */
package com.soltefen.mobile.scheduling;

public final class TaskExecutionException extends RuntimeException {

    public TaskExecutionException(String msg) {
        super(msg);
    }
}
