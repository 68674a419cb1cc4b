package com.soltefen.mobile.exceptions;

/**
 * An unchecked failure inside the SDK.
 */
public class SdkRuntimeException extends RuntimeException {

    public SdkRuntimeException(String message) {
        super(message);
    }
}
