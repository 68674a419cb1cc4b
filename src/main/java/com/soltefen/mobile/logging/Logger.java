package com.soltefen.mobile.logging;

/**
 * The SDK's logger: one method for messages and one for messages with a throwable.
 * Levels: 'd' debug, 'i' info, 'w' warning, 'e' error, 's' severe (reported remotely).
 */
public interface Logger {

    void log(char level, String format, Object... args);

    void logException(char level, String format, Throwable t, Object... args);
}
