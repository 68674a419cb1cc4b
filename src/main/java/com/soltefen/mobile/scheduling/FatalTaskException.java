/*
 * Unchecked exception whose fatal field is always true.
 */
package com.soltefen.mobile.scheduling;

public final class FatalTaskException extends RuntimeException {

    public final boolean fatal = true;

    public FatalTaskException(String msg) {
        super(msg);
    }
}
