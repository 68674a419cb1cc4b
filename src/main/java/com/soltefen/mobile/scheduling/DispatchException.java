/*
 * Unchecked exception carrying only a message, with no extra state.
 */
package com.soltefen.mobile.scheduling;

public final class DispatchException extends RuntimeException {

    public DispatchException(String msg) {
        super(msg);
    }
}
