/*
 * Unchecked exception thrown when a hook cannot be installed, such as a popup without a content
 * view.
 */
package com.soltefen.mobile.hook;

public final class HookException extends RuntimeException {

    public HookException(String message) {
        super(message);
    }
}
