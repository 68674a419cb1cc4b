package com.soltefen.mobile.exceptions;

/**
 * The SDK's checked exception, thrown by the public facade (c_2) when recording is not possible,
 * e.g. before the SDK is started.
 */
public class a extends Exception {

    public a(String message) {
        super(message);
    }

    public a(String message, Throwable cause) {
        super(message, cause);
    }
}
