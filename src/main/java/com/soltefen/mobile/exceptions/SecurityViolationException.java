package com.soltefen.mobile.exceptions;

/**
 * Raised when the server connection is found untrusted; the SDK shuts down.
 */
public class SecurityViolationException extends SoltefenException {

    public SecurityViolationException(String message) {
        super(message);
    }
}
