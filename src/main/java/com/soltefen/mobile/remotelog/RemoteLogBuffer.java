package com.soltefen.mobile.remotelog;

import android.text.TextUtils;

import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.masking.SessionListener;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.util.RingBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A logger used as buffer of recent messages; severe messages are sent to the server as log events
 * together with the recent messages.
 */
public class RemoteLogBuffer implements QueryRule, Logger, SessionListener {

    public static final class LogEntry {

        public final String errorMessage;
        public final String message;
        public final int messageId;
        public final long timestamp;

        public LogEntry(final int messageId, final String message, final String errorMessage) {
            this.messageId = messageId;
            this.message = message;
            this.errorMessage = errorMessage;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public int maxMessageSize;
    public final Locale locale;
    public boolean enabled;
    public boolean batching;
    public EventDispatcher transport;
    public HashSet excludedHashes;
    public final HashSet allowedLevels;
    public RingBuffer<LogEntry> recentEntries;
    public final ConcurrentLinkedQueue pendingQueue;

    public FeatureCapabilities config;

    /**
     * @param locale a locale instance to format messages if needed
     */
    public RemoteLogBuffer(final Locale locale) {
        // Defaults until applyConfiguration runs: 1024-char messages, 20 recent entries, debug level and
        // above.
        this.locale = locale;
        // default size of a single message (will be truncated otherwise)
        maxMessageSize = 1024;
        // default status (until configured)
        enabled = true;
        // initial set of recent messages
        recentEntries = new RingBuffer<>(20, LogEntry.class);
        allowedLevels = new HashSet<>();
        excludedHashes = new HashSet<>();
        // currently pending events
        pendingQueue = new ConcurrentLinkedQueue();
        batching = false;
        // initialize levels based on default value
        setLevel('d', 20);
    }

    /**
     * @param messageId     a hash code for a message
     * @param message       a message associated with the event
     * @param errorMessage  a message of the associated throwable, might be null
     * @param recentEntries the recently captured messages
     * @return an instance of the log event
     */
    public static ViewState createLogEvent(final int messageId,
                                           final String message,
                                           final String errorMessage,
                                           final ArrayList recentEntries) {
        // Capacity matches the five keys put below.
        final HashMap<String, Object> props = new HashMap(5);
        props.put("id", messageId);
        props.put("message", message);
        props.put("errorMessage", errorMessage);
        props.put("timestamp", System.currentTimeMillis());
        props.put("prev", recentEntries);
        return new ViewState("logEvent", props);
    }

    @Override
    public void onSessionStart() {
        // nothing to initialize
    }

    public String getParentKey() {
        return null;
    }

    @Override
    public void log(final char logLevel, final String message, final Object... arguments) {
        logException(logLevel, message, null, arguments);
    }

    @Override
    public void logException(final char logLevel, final String message, final Throwable throwable, final Object... arguments) {
        if (enabled) {
            LogEntry entry = null;
            try {
                if (shouldLog(logLevel, message)) {
                    final String error = (null != throwable ? throwable.getMessage() : null);
                    // The id is the hash of the unformatted pattern, so every call with the same
                    // pattern shares one id whatever its arguments; exclusions rely on this.
                    final int messageId = message.hashCode();
                    // should be truncated to given size
                    final String msg = (0 < arguments.length ? String.format(locale, message, arguments) : message);
                    // Truncation keeps the first maxMessageSize chars, e.g. 1500 chars with limit
                    // 1024 keeps 1024.
                    final String data = msg.length() > maxMessageSize ? msg.substring(0, maxMessageSize) : msg;
                    entry = new LogEntry(messageId, data, error);
                    // Only 's' level produces a remote event; other levels just go to the recent
                    // buffer.
                    if ('s' == logLevel) {
                        try {
                            // send right away when batching is enabled, otherwise keep for later delivery
                            final ArrayList entries = collectEntries();
                            final ViewState remoteEvent = createLogEvent(messageId, data, error, entries);
                            if (batching) {
                                // careful - it might generate recursive calls
                                transport.dispatch(EventDispatcher.EventCategory.Debug, remoteEvent);
                            } else {
                                // just store
                                pendingQueue.add(remoteEvent);
                            }
                        } catch (Exception bad) {
                            android.util.Log.e("Soltefen", String.format(locale, "Unexpected error when try to store message. level=%c, msg=%s, throwable=%s", logLevel, data, throwable));
                        }
                    }
                }
            } catch (Exception bad) {
                android.util.Log.e("Soltefen", String.format(locale, "Unexpected error when try to store message. level=%c, msg=%s, throwable=%s", logLevel, message, throwable));
            } finally {
                if (null != entry) {
                    // the created entry is kept in the recent entries in any case
                    try {
                        // Runs even when sending failed, so the message still appears in later
                        // events' history.
                        recentEntries.add(entry);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.REQUIRED_KEYS;
    }

    @Override
    public void onSessionEnd() {
        // nothing todo here
    }

    /**
     * @return several recent messages to be attached to a log event
     */
    public ArrayList collectEntries() {
        final ArrayList entries = new ArrayList();
        // Null slots of the ring buffer are skipped.
        final ListIterator<LogEntry> iterator = recentEntries.listIterator(0);
        while (iterator.hasNext()) {
            final LogEntry entry = iterator.next();
            if (null != entry) {
                final Map filtered = new HashMap(4);
                filtered.put("id", entry.messageId);
                filtered.put("message", entry.message);
                // skip empty error messages
                final String errText = entry.errorMessage;
                if (!TextUtils.isEmpty(errText)) {
                    filtered.put("errorMessage", errText);
                }
                filtered.put("timestamp", entry.timestamp);
                entries.add(filtered);
            }
        }
        return entries;
    }

    /**
     * @param logLevel     new log level - could be: 'v' (verbose), 'd' (debug), 'i' (info), 'w' (warning), 'e' (error)
     * @param size         size of the buffer to enable
     * @return 'true' if the value was set
     */
    public boolean setLevel(final char logLevel, final int size) {
        // Synchronized because the buffer is replaced and the level set rebuilt together.
        synchronized (this) {
            allowedLevels.clear();
            final RingBuffer<LogEntry> old = recentEntries;
            // recreate buffer with the new size
            recentEntries = new RingBuffer<>(size, LogEntry.class);
            // When shrinking, the new buffer's capacity decides how many old entries survive.
            if (!old.isEmpty()) {
                // copy entirely back if possible
                recentEntries.addAll(old);
            }
            // each level also allows all the levels above it; 'e' and 's' are always allowed
            switch (logLevel) {
                case 'v':
                    allowedLevels.add('v');
                case 'd':
                    allowedLevels.add('d');
                case 'i':
                    allowedLevels.add('i');
                case 'w':
                    allowedLevels.add('w');
                case 'e':
                    allowedLevels.add('e');
                    allowedLevels.add('s');
                    break;
                default:
                    // Unknown level leaves the set cleared, so nothing is logged until a valid
                    // level is set.
                    return false;
            }
            return true;
        }
    }

    /**
     * @param level   char value of the level
     * @param content the message to check
     * @return 'true' if the message should be stored
     */
    public boolean shouldLog(final char level, final String content) {
        // log specific levels only and message
        return allowedLevels.contains(level) &&
                !TextUtils.isEmpty(content) &&
                !excludedHashes.contains(content.hashCode());
    }

    @Override
    public void applyConfiguration(final Configuration stash) {
        final Configuration config = stash.getNode("remoteLog");
        maxMessageSize = config.getValue(1024, "maxMsgSize");
        excludedHashes = new HashSet(config.getCollection("exclude", Collections.emptyList()));
        // size of recent messages attached
        final int entriesMaxSize = config.getValue(20, "prevMsgMax");
        final String logLevel = String.valueOf(config.getValue('d', "logLevel"));
        // Anything but a single char falls back to 'd'; an invalid char makes setLevel fail and
        // skips the rest.
        if (setLevel(!TextUtils.isEmpty(logLevel) && 1 == logLevel.length() ? logLevel.charAt(0) : 'd', entriesMaxSize)) {
            // Enabled state is only changed when the configuration status is 0.
            if (0 == stash.getConfigIndex()) {
                enabled = config.getValue(true, "enabled");
                if (enabled && this.config.isEnabled(CaptureFeature.batchReporting)) {
                    batching = true;
                    // deliver pending messages right now
                    for (final ViewState pending : (ConcurrentLinkedQueue<ViewState>) pendingQueue) {
                        // Pending events whose id is excluded are dropped from delivery.
                        if (!excludedHashes.contains(pending.getProperty("id"))) {
                            // Always true here since batching was just set.
                            if (batching) {
                                // careful - it might generate recursive calls
                                transport.dispatch(EventDispatcher.EventCategory.Debug, pending);
                            } else {
                                // just store
                                pendingQueue.add(pending);
                            }
                        }
                    }
                    // delivered once: a later configuration does not send them again
                    pendingQueue.clear();
                } else {
                    // disable everything
                    enabled = false;
                    pendingQueue.clear();
                    recentEntries.clear();
                    excludedHashes.clear();
                    allowedLevels.clear();
                }
            }
        }
    }

    @Override
    public void onSessionUpdate(final ValueResolver factories) {
        // The numeric keys are the resolver's ids for these dependencies; both must be set before
        // batching dispatches.
        config = (FeatureCapabilities) factories.resolve(12);
        transport = (EventDispatcher) factories.resolve(4);
    }
}
