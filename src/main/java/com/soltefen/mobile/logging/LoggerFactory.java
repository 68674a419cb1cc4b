package com.soltefen.mobile.logging;

import android.util.Log;

import com.soltefen.mobile.remotelog.RemoteLogBuffer;

import java.util.Locale;

/**
 * Creates the loggers of the SDK's classes; they write to android.util.Log under the tag "Soltefen"
 * and, once the SDK is started, to its remote log buffer.
 */
public final class LoggerFactory {

    public static final String TAG = "Soltefen";

    /** the started SDK's remote log buffer (recent messages, 's' messages sent as debug events) */
    public static volatile RemoteLogBuffer remoteLog;

    private LoggerFactory() {
    }

    public static Logger getLogger(final Class<?> cls) {
        return new AndroidLogger(cls.getSimpleName());
    }

    static final class AndroidLogger implements Logger {

        private final String name;

        AndroidLogger(final String name) {
            this.name = name;
        }

        @Override
        public void log(final char level, final String format, final Object... args) {
            logException(level, format, null, args);
        }

        @Override
        public void logException(final char level, final String format, final Throwable t, final Object... args) {
            String msg = name + ": " + format;
            if (null != format && null != args && 0 < args.length) {
                try {
                    msg = name + ": " + String.format(Locale.US, format, args);
                } catch (RuntimeException ignored) {
                    // keep the unformatted message
                }
            }
            switch (level) {
                case 'd':
                    Log.d(TAG, msg, t);
                    break;
                case 'i':
                    Log.i(TAG, msg, t);
                    break;
                case 'w':
                    Log.w(TAG, msg, t);
                    break;
                default:
                    Log.e(TAG, msg, t);
                    break;
            }
            RemoteLogBuffer remote = remoteLog;
            if (remote != null) {
                remote.logException(level, format, t, args);
            }
        }
    }
}
