/*
 * Turns an error event into a crash-report event and runs it through the tracker's processing
 * chain. The exception, threads, duration, fatal flag and optional ANR count all come from the
 * event's properties. For a fatal exception, the handler then locks the event queue, flushes it,
 * and hands the drained store and the current batch over with the crash record.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.Lock;

public final class CrashEventHandler implements EventDispatcher.EventHandler
{
    public final UserEventTracker manager;

    /**
     * Creates a new crash event handler.
     *
     * @param tracker the {@link UserEventTracker} that dispatches the crash event
     */
    public CrashEventHandler(UserEventTracker tracker) {
        manager = tracker;
    }

    @Override
    public final void handleEvent(ViewState errorHandler) {
        Logger logger = UserEventTracker.logger;
        logger.log('d', "On error event %s", errorHandler);

        // True only when isFatalException is exactly Boolean.FALSE, so a non-fatal report gives
        // true and a fatal or missing flag gives false.
        boolean isCrash = Boolean.FALSE.equals(errorHandler.getProperty("isFatalException"));
        String sessionId = manager.sessionInfo.getSessionId();
        EventInfo eventInfo = new EventInfo(ActionType.UnHandledException, sessionId);
        Throwable exception = (Throwable) errorHandler.getProperty("exception");
        Map runningThreads = (Map) errorHandler.getProperty("runningThreads");
        Thread currentThread = (Thread) errorHandler.getProperty("currentThread");
        // crashDuration and isFatalException are unboxed, so if either is missing a
        // NullPointerException is thrown here.
        long crashDuration = (Long) errorHandler.getProperty("crashDuration");
        boolean fatal = (Boolean) errorHandler.getProperty("isFatalException");
        eventInfo.eventType = com.soltefen.mobile.event.EventType.crashReport;
        eventInfo.error = exception;
        eventInfo.thread = currentThread;
        eventInfo.threadStackTraces = runningThreads;
        eventInfo.timeMillis = crashDuration;
        eventInfo.active = fatal;
        Integer anrSequenceCount = (Integer) errorHandler.getProperty("anrSequenceCount");
        if (anrSequenceCount != null) {
            eventInfo.lastIndex = anrSequenceCount;
        }
        // Runs in both cases and before the terminate path, so the crash record is processed
        // first.
        manager.new EventWorker(EventType.Crash, eventInfo).process(manager.processorFactory.getStartChain(), isCrash);
        if (!isCrash) {
            // the application terminates: hand over the queued and cached events together with the crash event
            com.soltefen.mobile.event.EventQueue processor = (com.soltefen.mobile.event.EventQueue) manager.eventSink;
            Logger processorLogger = com.soltefen.mobile.event.EventQueue.LOG;
            Lock lock = processor.queueLock;
            boolean locked = false;
            try {
                // Waits at most 5 of the queue's own time units; on timeout the stored events are
                // not handed over.
                locked = lock.tryLock(5L, processor.timeUnit);
                if (!locked) {
                    processorLogger.log('d', "Stop onApplicationTerminate for crash event info=%s", eventInfo);
                    return;
                }
                // The buffer is flushed before the batch and the store are read, so buffered
                // events are included.
                processor.flushEventBuffer();
                ArrayList currentCache = processor.currentBatch;
                processorLogger.log('d', "On onApplicationTerminate crashEventInfo=%s eventsQueue=%s, currentCache=%s",
                        eventInfo, processor.eventStore, currentCache);
                // Stored events come first in the list, and the current batch is appended after
                // them.
                ArrayList events = ((EventQueue) processor.eventStore).drainAllBySize(processor.sizeCounter);
                events.addAll(currentCache);
                processor.updateEvent(events, eventInfo);
            } catch (InterruptedException e) {
                processorLogger.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
            } finally {
                // Unlocks only after a successful tryLock, never after a timeout or an interrupt.
                if (locked) {
                    lock.unlock();
                }
            }
        }
    }
}
