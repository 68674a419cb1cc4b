package com.soltefen.mobile.remotelog;

import com.soltefen.mobile.logging.BaseLogger;

import java.util.Locale;

/**
 * Logger wrapper that formats log messages with the logger locale.
 */
public abstract class FormattingLogger extends BaseLogger {

    /**
     * @param target an object to pass log messages to
     */
    public FormattingLogger(final RemoteLogBuffer target) {
        super(target);
    }

    /**
     * Formats the message according appropriate pattern
     *
     * @param message   a message w/wo placeholders
     * @param arguments arguments to build the final message text
     */
    @Override
    public void formatMessage(final String message, final Object... arguments) {
        // A null message is ignored; the formatted result is not kept or forwarded.
        if (null != message) {
            String.format(LOCALE, message, arguments);
        }
    }

    /**
     * A special implementation of a logger that does nothing.
     */
    public static final class SilentLogger extends RemoteLogBuffer {

        /**
         * Silent buffer: logException does nothing, so nothing is buffered or sent.
         */
        public SilentLogger(final Locale locale) {
            super(locale);
        }

        /**
         * NOP
         *
         * @param logLevel  a char value of the level
         * @param message   a message to be passed to the logger along with the throwable
         * @param throwable an exception associated with the message (might be null)
         * @param arguments arguments to build the final message text
         */
        @Override
        public void logException(final char logLevel, final String message, final Throwable throwable, final Object... arguments) {
            // do nothing
        }
    }
}
