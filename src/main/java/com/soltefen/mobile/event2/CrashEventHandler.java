package com.soltefen.mobile.event2;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.EventsProcessor;
import com.soltefen.mobile.event.ReportType;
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

        // True only when "isFatalException" is exactly Boolean.FALSE, so a missing property counts
        // as fatal here. This flag is passed to dispatch and also decides whether the terminate
        // hand-over below runs.
        boolean isCrash = Boolean.FALSE.equals(errorHandler.getProperty("isFatalException"));
        String sessionId = manager.stateProvider.getSessionId();
        EventInfo eventInfo = new EventInfo(ActionType.UnHandledException, sessionId);
        Throwable exception = (Throwable) errorHandler.getProperty("exception");
        Map runningThreads = (Map) errorHandler.getProperty("runningThreads");
        Thread currentThread = (Thread) errorHandler.getProperty("currentThread");
        // Unboxing here and on the next line throws if the property is absent, so the event must
        // carry both "crashDuration" and "isFatalException".
        long crashDuration = (Long) errorHandler.getProperty("crashDuration");
        boolean fatal = (Boolean) errorHandler.getProperty("isFatalException");
        eventInfo.reportType = ReportType.crashReport;
        eventInfo.exception = exception;
        eventInfo.currentThread = currentThread;
        eventInfo.runningThreads = runningThreads;
        eventInfo.crashDuration = crashDuration;
        eventInfo.fatal = fatal;
        Integer anrSequenceCount = (Integer) errorHandler.getProperty("anrSequenceCount");
        // Left at the EventInfo default when no ANR sequence was reported.
        if (anrSequenceCount != null) {
            eventInfo.anrSequenceCount = anrSequenceCount;
        }
        // The crash event is dispatched first, so it goes out even if the lock below cannot be
        // taken.
        manager.new PendingEventBuilder(EventType.Crash, eventInfo).dispatch(manager.dispatchPolicy.forCrash(), isCrash);
        if (!isCrash) {
            // the application terminates: hand over the queued and cached events together with the crash event
            EventsProcessor processor = (EventsProcessor) manager.eventProcessor;
            Logger processorLogger = EventsProcessor.logger;
            Lock lock = processor.lock;
            boolean locked = false;
            try {
                // Waits at most 5 units of the processor's lock time unit; on timeout the queued
                // and cached events are not handed over with the crash.
                locked = lock.tryLock(5L, processor.lockTimeUnit);
                if (!locked) {
                    processorLogger.log('d', "Stop onApplicationTerminate for crash event info=%s", eventInfo);
                    return;
                }
                processor.flushPending();
                ArrayList currentCache = processor.currentCache;
                processorLogger.log('d', "On onApplicationTerminate crashEventInfo=%s eventsQueue=%s, currentCache=%s",
                        eventInfo, processor.eventsQueue, currentCache);
                // Queued events come first and cached ones are appended after them, all under the
                // lock so neither collection changes mid-copy.
                ArrayList events = ((EventsQueue) processor.eventsQueue).collectEvents(processor.queueFilter);
                events.addAll(currentCache);
                processor.updateResultForDispatch(events, eventInfo);
            } catch (InterruptedException e) {
                processorLogger.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned");
            } finally {
                // Unlocks only if tryLock succeeded; unlocking a lock that is not held would
                // throw.
                if (locked) {
                    lock.unlock();
                }
            }
        }
    }
}
