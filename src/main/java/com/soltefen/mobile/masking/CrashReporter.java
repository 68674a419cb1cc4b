package com.soltefen.mobile.masking;

import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Map;

/**
 * Turns an uncaught throwable into one fatal Error event on the event bus.
 */
public final class CrashReporter {

    public static final Logger log = LoggerFactory.getLogger(CrashReporter.class);

    public final long startTime;
    public final EventDispatcher eventBus;
    public static final Thread unknownThread = new Thread("Unknown thread");

    public CrashReporter(EventDispatcher bus) {
        startTime = System.currentTimeMillis();
        eventBus = bus;
    }

    public void reportCrash(Thread currentThread, Throwable throwable, boolean reportAllThreads) {
        EventDispatcher.EventCategory category = EventDispatcher.EventCategory.Error;
        if (throwable == null) {
            log.log('e', "Send null throwable");
            return;
        }
        try {
            log.logException('e', "Exception", throwable);
            ViewState eventArgs = new ViewState(String.valueOf(category));
            Map<String, Object> properties = eventArgs.properties;
            // Milliseconds since this reporter was built, not since the crash. For example, a
            // reporter built at 1000 that reports at 4500 records 3500.
            long crashDuration = System.currentTimeMillis() - startTime;
            properties.put("crashDuration", crashDuration);
            properties.put("exception", throwable);
            if (currentThread == null) {
                // A shared placeholder thread stands in for a null one, so the map key is never
                // null.
                currentThread = unknownThread;
            }
            properties.put("currentThread", currentThread);
            properties.put("isFatalException", Boolean.TRUE);

            if (reportAllThreads) {
                Map<Thread, StackTraceElement[]> otherStackTraces = Thread.getAllStackTraces();
                // The crashing thread is left out, since its trace is already carried by the
                // exception.
                otherStackTraces.remove(currentThread);
                properties.put("runningThreads", otherStackTraces);
            }
            eventBus.dispatch(category, eventArgs);
        } catch (Exception e) {
            log.logException('e', "Exception while processing uncaught excretion", e);

        }
    }


}
