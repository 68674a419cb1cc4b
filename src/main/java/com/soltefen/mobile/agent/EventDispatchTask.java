/*
 * Runs as a periodic service task that moves pending events from the event queue to the upload
 * service and feeds the outcome back to the queue. applyConfiguration must be called first. It
 * picks dispatchMode from the uploadByIds capability and schedules run with the configured period,
 * or does nothing when the session is not monitored. A run skips its cycle while the service has
 * no receiver, a configuration fetch is in progress, or a callback is still registered for the
 * active request type. Otherwise dispatchEvents sends one batch with this object as the callback,
 * onResult or onError pass the outcome to updateResultForDispatch, and listeners are told when a
 * run sends nothing.
 */
package com.soltefen.mobile.agent;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Pair;

import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.event.EventQueue;
import com.soltefen.mobile.event.EventSelector;
import com.soltefen.mobile.event2.EventImpl;
import com.soltefen.mobile.event2.ParcelableEvent;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.CaptureFeature;
import com.soltefen.mobile.scheduling.TaskAlreadyScheduledException;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.FeatureCapabilities;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.settings.UploadPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;

/**
 * Periodic task that hands the pending events to the upload service.
 */
public final class EventDispatchTask implements Runnable, QueryRule, ServiceContract.ResultCallback {


    public static final Logger LOG = LoggerFactory.getLogger(EventDispatchTask.class);

    public final TaskExecutor taskScheduler;
    public final EventSelector eventStore;
    public final ServiceContract service;
    public final ConfigFetcher configState;
    public final FeatureCapabilities featureGate;
    public final long initialDelayMs;
    /**
     * Mode 0 sends event objects with request type 0 or 5, and mode 1 sends the next bulk from
     * nextEventsBulk with request type 1. Only applyConfiguration sets it.
     */
    public int dispatchMode = 0x0;
    /**
     * Holds DispatchListener instances; the copy-on-write list lets run iterate while other
     * threads add or remove listeners.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Time of the previous run, or of scheduling before the first run; it is used only for the
     * elapsed-time log in run.
     */
    public long lastRunTime;
    /**
     * Stays 10000 until applyConfiguration changes it; its value is handed to the scheduler once,
     * when the task is scheduled.
     */
    public long intervalMs;

    /**
     * Construct the task with fields {@link #initialDelayMs} & {@link #intervalMs}; the intervalMs value may change
     * when the application configuration is applied by {@link #applyConfiguration}.
     *
     * @param taskExecutor to init
     * @param eventSource to init
     * @param soltefenService to init
     * @param configFetcher to init
     * @param captureState to init
     */
    public EventDispatchTask(TaskExecutor taskExecutor, EventSelector eventSource, ServiceContract soltefenService, ConfigFetcher configFetcher, FeatureCapabilities captureState) {
        this.eventStore = eventSource;
        this.service = soltefenService;
        this.configState = configFetcher;
        this.taskScheduler = taskExecutor;
        this.featureGate = captureState;

        // The first run comes 4 s after scheduling. The 10 s period holds until applyConfiguration reads
        // reportEventIntervalSec.
        this.initialDelayMs = (long)4000;
        long defaultIntervalMs = (long)10000;
        this.intervalMs = defaultIntervalMs;
    }

    /**
     * Invoke when result from a service becomes available.
     */
    @Override
    public final void onResult(SoltefenService.ServiceResult result) {
        // Reads the keys result, completedEvents, duration and size; under Bundle's defaults a
        // missing boolean reads as false and a missing int as 0.
        Bundle bundle = result.bundle;

        int speed = 0;
        Logger logger = LOG;
        try {
            boolean finished = bundle.getBoolean("result");

            Object[] params = new Object[1];
            params[0] = finished;
            logger.log('d', "Received response from service %b", params);

            int completed = bundle.getInt("completedEvents");
            int duration = bundle.getInt("duration");
            int size = bundle.getInt("size");

            // Integer division guarded against zero: size 5000 with duration 2 gives speed 2500,
            // while a duration of 0 or below keeps speed at 0.
            if (duration > 0) {
                speed = size / duration;
            }

            ((EventQueue) eventStore).updateResultForDispatch(finished, completed, speed);


        } catch (Exception e) {
            // Any failure, including a null bundle, is only logged, and the queue is not told the
            // outcome of this dispatch.
            Object[] params = new Object[2];
            params[0] = e.getMessage();
            params[1] = result.toString();
            logger.log('e',
                    "exception %s when reading bundle %s",
                    params);

        }
    }

    /**
     * Invoke when the service could not be started.
     */
    @Override
    public final void onError(Throwable throwable) {
        // Passes a failed outcome with zero completed events and zero speed to the same queue call
        // that onResult uses.
        Object[] params = new Object[1];
        params[0] = throwable.getMessage();
        LOG.log('e',
                "Could not start event dispatch task due to error %s",
                params);

        ((EventQueue) eventStore).updateResultForDispatch(false, 0, 0);
    }


    /**
     * Hands the next events to the service.
     *
     * @return the number of events handed over
     */
    public final int dispatchEvents() {
        // Returns the size of the batch handed to the service, or 0 when there was nothing to send
        // or no batch could be collected; in mode 0 a still pending batch makes it throw instead.
        int mode = dispatchMode;
        ServiceContract serviceContract = service;
        boolean hasSecondaryHost = true;
        Logger logger = LOG;

        if (mode == 0x0) {
            EventQueue queue = (EventQueue) eventStore;
            // events is the queue's own currentBatch list, so drained events stay there as the
            // pending batch, and the next call throws while that list is non-empty.
            ArrayList events = queue.currentBatch;
            Lock lock = queue.queueLock;
            collect: {
                boolean locked = false;
                try {
                    // dispatchStatus is set before the lock is tried; tryLock waits at most 5
                    // units of the queue's timeUnit and then returns false rather than blocking.
                    queue.dispatchStatus = 1;
                    locked = lock.tryLock(5L, queue.timeUnit);
                    if (locked) {
                        // This exception passes through the finally that unlocks and reaches run,
                        // which logs it and sends nothing.
                        if (queue.currentBatch.size() > 0) {
                            throw new IllegalStateException("Can't provide new events as the following sequence of events is pending dispatch results. sequence: "
                                    + queue.batchToString());
                        }
                        UploadPolicy policy = queue.uploadConfig;
                        // Upload goes ahead when recordPolicy is neither 1 nor 2, or whenever
                        // connectionType is 3; for example, recordPolicy 1 with connectionType 3
                        // still uploads.
                        if (1 != policy.recordPolicy.intValue() && 2 != policy.recordPolicy.intValue() || 3 == policy.policy.connectionType) {
                            // The buffer is flushed before at most uploadBatchLimit events are
                            // drained into events.
                            queue.flushEventBuffer();
                            ((com.soltefen.mobile.event2.EventQueue) queue.eventStore).drainFirstNonEmpty(events, queue.uploadBatchLimit);
                            if (queue.isReady()) {
                                Collection filtered = queue.encodeEvents(events);
                                // The list is replaced in place rather than reassigned, so
                                // currentBatch keeps the encoded events.
                                events.clear();
                                events.addAll(filtered);
                            }
                            // Leaving the labeled block skips the null assignment below, so the
                            // collected events survive.
                            break collect;
                        }
                        EventQueue.LOG.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions");
                    }
                } catch (InterruptedException e) {
                    // An interrupt also leaves the block, so events stays currentBatch and the
                    // size checks below decide the result.
                    EventQueue.LOG.log('w', "failed acquiring for method nextEventsBulk, operation skipped");
                    break collect;
                } finally {
                    // The unlock runs only when tryLock acquired the lock.
                    if (locked) {
                        lock.unlock();
                    }
                }
                // Reached when the lock was not acquired or the upload policy blocked the upload;
                // both cases end in the null warning and a return of 0.
                events = null;
            }

            if (events == null) {
                logger.log('w', "unexpected state : events to dispatch is null ");
                return 0;
            }
            if (events.isEmpty()) {
                logger.log('d', "No events in queue, aborting task.");
                return 0;
            }

            SoltefenService uploadService = (SoltefenService) serviceContract;
            int requestType;
            // The request type also keys the callback slot that run checks, so both places must
            // agree: 0 when useRpc is set, 5 otherwise.
            if (uploadService.useRpc) {
                requestType = 0;
            } else {
                requestType = 5;
            }
            uploadService.registerCallback(requestType, this);
            SoltefenService.RequestBuilder request = uploadService.newRequestBuilder(requestType);
            // With no additional report url, events are marked as lacking the secondary host.
            if (uploadService.sessionState.getAdditionalReportUrl() == null) {
                hasSecondaryHost = false;
            }
            // Every event gets the same flag, which is true only when an additional report url is
            // set.
            Iterator iterator = events.iterator();
            while (iterator.hasNext()) {
                ((EventImpl) iterator.next()).setEnabled(hasSecondaryHost);
            }

            if (requestType == 0) {
                // events are passed to the service as parcelables
                ArrayList parcelableEventList = new ArrayList(events.size());
                // Events that are neither Parcelable nor EventImpl are logged and left out of the
                // request, but they are still counted in the returned size.
                for (Object event : events) {
                    Parcelable parcelable;
                    if (event instanceof Parcelable) {
                        parcelable = (Parcelable) event;
                    } else if (event instanceof EventImpl) {
                        parcelable = new ParcelableEvent((EventImpl) event);
                    } else {
                        parcelable = null;
                    }
                    if (parcelable != null) {
                        parcelableEventList.add(parcelable);
                        continue;
                    }
                    SoltefenService.logger.log('e', "Converting Data from Model returned NULL!!", new Object[0]);
                }
                request.putStringList(parcelableEventList);
            } else {
                // Type 5 puts no events in the request; they are left in the static
                // EventHandoff.events field instead.
                EventHandoff.events = events;
            }

            try {
                uploadService.taskFactory.setup(uploadService.context, request);
            } catch (Exception e) {
                // Clearing the slot matters because run skips every cycle while a callback is
                // registered for this type, so a failed setup would otherwise stop all later
                // dispatches.
                ServiceContract.ResultCallback callback = uploadService.pendingCallbacks.getAndSet(requestType, null);
                if (callback != null) {
                    callback.onError(e);
                }
            }
            return events.size();
        }

        // Mode 1: the pair holds the session id first and the event list second, and a null pair
        // or an empty list returns 0 with a warning.
        Pair eventsToDispatchBulk = eventStore.nextEventsBulk();
        if (eventsToDispatchBulk != null && !((List) eventsToDispatchBulk.second).isEmpty()) {
            logger.log('d', "starting service");
            List evs = (List) eventsToDispatchBulk.second;
            String sessionId = (String) eventsToDispatchBulk.first;
            SoltefenService uploadService = (SoltefenService) serviceContract;
            // Follows the same order as mode 0 (register, build, setup, then clear the slot on
            // failure), with the fixed request type 1.
            uploadService.registerCallback(1, this);
            SoltefenService.RequestBuilder request = uploadService.newRequestBuilder(1);
            request.putParcelableList(new ArrayList(evs));
            request.putString(sessionId);
            try {
                uploadService.taskFactory.setup(uploadService.context, request);
            } catch (Exception e) {
                ServiceContract.ResultCallback callback = uploadService.pendingCallbacks.getAndSet(1, null);
                if (callback != null) {
                    callback.onError(e);
                }
            }
            return evs.size();
        }
        logger.log('w', "unexpected state : events to dispatch is null");
        return 0;
    }

    /**
     * Returns the keys that are requested from a <code/>configuration</code>.
     *
     * @return the keys that are requested from a <code/>configuration</code>
     */
    @Override
    public final HashSet<String> getRequiredKeys() {
        return Configuration.ALL_KEYS;
    }

    /**
     * Schedules the task with the period taken from the configuration, unless the session is not monitored.
     *
     * @param value the configuration received from the server
     */
    @Override
    public final void applyConfiguration(Configuration value) {
        // A missing monitorSession key reads as false, so the task is not scheduled and
        // dispatchMode keeps its value.
        boolean isInclude = (Boolean) value.getValue(Boolean.FALSE, "monitorSession");
        Logger logger = LOG;

        if (!isInclude) {
            logger.log('i', "Reporting thread won't start as session is excluded from monitoring");
            return;
        }
        boolean uploadByIds = featureGate.isEnabled(CaptureFeature.uploadByIds);
        dispatchMode = uploadByIds ? 0x1 : 0x0;

        int intervalTime = (Integer) value.getValue(10, "reportEventIntervalSec");
        // Converts seconds to milliseconds: the default 10 gives 10000, and a value of 30 gives
        // 30000.
        intervalMs = (long) (intervalTime * 1000);

        logger.log('d',
                "scheduling Event Dispatch Task [ delay %d; period %d ]",
                initialDelayMs, intervalMs);

        try {
            // Set before scheduling so that the first run logs the time since scheduling, which is
            // about the 4000 ms initial delay.
            lastRunTime = System.currentTimeMillis();
            taskScheduler.schedule(this, TaskExecutor.TaskKind.Service, initialDelayMs, intervalMs);
        } catch (TaskAlreadyScheduledException e) {
            // A repeated scheduling attempt lands here and is only logged, showing the task type,
            // or conflictType when the task type is null.
            Enum taskToken = e.taskType;
            logger.logException('w',
                    "Failed starting task for task token %s",
                    e,
                    taskToken == null ? e.conflictType : taskToken);
        }
    }

    @Override
    public final void run() {
        long now_time = System.currentTimeMillis();

        Object[] params = new Object[1];
        params[0] = (now_time - lastRunTime);
        LOG.log('d',
                "Starting task, time since last time %d",
                params);

        try {

            // A null receiver means the service is not ready, so the cycle is skipped; the finally
            // still updates lastRunTime.
            if (((SoltefenService) service).receiver == null) {
                LOG.log('d',
                        "task suspended as Service is still initializing!");
                return;
            }

            if (configState.inProgress.get()) {

                LOG.log('d',
                        "task suspended as service Configuration is processing");
                return;

            } else {
                // Maps the mode to the callback slot that dispatchEvents registers: mode 0 uses 5
                // unless useRpc is set, in which case it uses 0, and mode 1 uses 1.
                int dispatchModeValue = dispatchMode == 0 && !((SoltefenService) service).useRpc ? 5 : dispatchMode;

                // A registered callback means an earlier dispatch of this type has no result yet,
                // so nothing new is sent.
                if (((SoltefenService) service).pendingCallbacks.get(dispatchModeValue) == null) {

                    int eventsAmount = dispatchEvents();
                    if (eventsAmount > 0) {
                        LOG.log('d',
                                "starting service");
                    } else if (!listeners.isEmpty()) {
                        // nothing was dispatched, the listeners are notified
                        for (DispatchListener listener : (CopyOnWriteArrayList<DispatchListener>) listeners) {
                            listener.execute();
                        }
                    }
                } else {
                    LOG.log('d',
                            "task suspended as service processing another 1");
                    return;
                }
            }

        } catch (Exception e) {
            Object[] params0 = new Object[1];
            params0[0] = e.getMessage();
            LOG.log('e',
                    "Dispatch Task failed with exception %s",
                    params0);
        } finally {
            // Runs on every exit, including the early returns, so each run measures its elapsed
            // time from the previous one.
            lastRunTime = now_time;
        }
    }

    /**
     * Called from run after a cycle that reached dispatchEvents and sent nothing; skipped cycles
     * do not call it.
     */
    public interface DispatchListener {
        void execute();
    }
}
