package com.soltefen.mobile.logging;

import com.soltefen.mobile.remotelog.RemoteLogBuffer;

import java.util.Locale;

/**
 * A logger that formats each message and passes it on to a remote log buffer.
 */
public abstract class BaseLogger implements Logger {

    public static final Locale LOCALE = Locale.US;

    protected final RemoteLogBuffer target;

    public BaseLogger(final RemoteLogBuffer target) {
        this.target = target;
    }

    public abstract void formatMessage(String message, Object... arguments);

    @Override
    public void log(final char level, final String format, final Object... args) {
        logException(level, format, null, args);
    }

    @Override
    public void logException(final char level, final String format, final Throwable t, final Object... args) {
        formatMessage(format, args);
        target.logException(level, format, t, args);
    }
}
