/*
 * Unchecked exception carrying only a message, with no extra state.
 */
package com.soltefen.mobile.scheduling;

public final class ConfigException extends RuntimeException {

    public ConfigException (String msg) {
        super(msg);
    }
}
