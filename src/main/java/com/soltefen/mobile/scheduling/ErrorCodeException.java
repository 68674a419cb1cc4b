/*
 * SoltefenException that pairs its message with a numeric errorCode fixed at construction.
 */
package com.soltefen.mobile.scheduling;

import com.soltefen.mobile.exceptions.SoltefenException;

public final class ErrorCodeException extends SoltefenException {

    public final int errorCode;

    public ErrorCodeException(String message, int code) {
        super(message);
        errorCode = code;
    }
}
