/*
 * Builds a CrashEvent for Crash events and stores it in eventInfo.buffer. The event carries the
 * throwable's class name and message, its stack trace without the first line, the crashing
 * thread's name, a snapshot of every thread listed in eventInfo.threadStackTraces, and five values
 * read once in the constructor from app info and string resources. Other event types pass through
 * as Processed. A crash event without a throwable is answered with Discard.
 */
package com.soltefen.mobile.capture3;

import android.content.Context;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.CrashEvent;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.util.JsonUtils;
import com.soltefen.mobile.util.ResourceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CrashHandler extends BaseProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(CrashHandler.class);
    private final String uuid;
    private final String taskVersion;
    private final String appVersion;
    private final String enableR8;
    private final String enableR8FullMode;

    /**
     * Resource and app-info values are read once here and attached to every crash event this
     * handler builds.
     */
    public CrashHandler(ValueResolver resolver) {
        Context context = (Context) resolver.resolve(6);
        AppInfo appInfo = (AppInfo) resolver.resolve(13);
        appVersion = JsonUtils.getString(appInfo.attributes, "appVersion");
        uuid = ResourceUtils.getStringResource(context, "GLASSBOX_UUID");
        taskVersion = ResourceUtils.getStringResource(context, "GLASSBOX_TASK_VERSION");
        enableR8 = ResourceUtils.getStringResource(context, "GLASSBOX_EnableR8");
        enableR8FullMode = ResourceUtils.getStringResource(context, "GLASSBOX_EnableR8FullMode");
    }

    @Override
    public HandleResult process(EventInfo eventInfo, EventType eventType) {
        if (!EventType.Crash.equals(eventType)) {
            return HandleResult.Processed;
        }

        Throwable throwable = eventInfo.error;
        if (throwable == null) {
            LOG.log('e', "Throwable object is null, aborting...");
            return HandleResult.Discard;
        }

        LOG.logException('d', "Processing application crash for throwable object", throwable);
        String className = throwable.getClass().getCanonicalName();
        String fn = throwable.getMessage();

        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();
        // Removes the first line of printStackTrace output, which repeats the class and message
        // that are already sent separately. For example, "X: boom\n\tat a.b(C.java:1)\n" becomes
        // "\tat a.b(C.java:1)\n". If there is no newline, indexOf gives -1 and the whole text is
        // kept.
        int start = stacktrace.indexOf("\n") + 1;
        stacktrace = stacktrace.substring(start);


        // eventInfo.thread must be set for every crash event that has a throwable.
        String throwableThreadName = eventInfo.thread.getName();

        Map<Thread, StackTraceElement[]> threadStackTraceMap = eventInfo.threadStackTraces;
        List<ThreadSnapshot> stackSnapShots = new ArrayList<>();

        // A null map gives an empty snapshot list rather than failing.
        if (threadStackTraceMap != null) {
            for (Map.Entry<Thread, StackTraceElement[]> entry : threadStackTraceMap.entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] snapShotElements = entry.getValue();
                StringBuilder builder = new StringBuilder();

                // Every frame ends with a newline, including the last one; an empty frame array
                // gives an empty string.
                for (StackTraceElement element : snapShotElements) {
                    builder.append(element.toString()).append("\n");
                }
                String threadSnapShotStackTrace = builder.toString();

                // The constructor takes name, state, then trace, which differs from the order in
                // which the fields are declared.
                stackSnapShots.add(new ThreadSnapshot(thread.getName(), thread.getState().name(), threadSnapShotStackTrace));

            }
        }

        CrashEvent crashEvent = new CrashEvent(className,
                fn, stacktrace, throwableThreadName, stackSnapShots,
                eventInfo.timeMillis, eventInfo.lastIndex, eventInfo.active);

        crashEvent.putExtra("uuid", uuid);
        crashEvent.putExtra("glassboxTaskVersion", taskVersion);
        crashEvent.putExtra("versionName", appVersion);
        crashEvent.putExtra("enableR8", enableR8);
        crashEvent.putExtra("enableR8FullMode", enableR8FullMode);

        eventInfo.buffer = crashEvent;
        LOG.log('d', "handle crashEvent=%s", crashEvent);
        return HandleResult.Processed;
    }

    /**
     * Immutable per-thread record holding the thread's name, its state name and its newline-joined
     * frames.
     */
    public final static class ThreadSnapshot {
        public final String threadName;
        public final String stackTrace;
        public final String threadState;

        public ThreadSnapshot(String name, String state, String stackTrace) {
            this.threadName = name;
            this.stackTrace = stackTrace;
            this.threadState = state;
        }
    }
}
