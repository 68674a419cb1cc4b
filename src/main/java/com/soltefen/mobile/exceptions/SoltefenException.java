package com.soltefen.mobile.exceptions;

/**
 * The SDK's internal checked exception; a kind of the facade's exception {@link a}.
 */
public class SoltefenException extends a {

    public SoltefenException(String message) {
        super(message);
    }
}
