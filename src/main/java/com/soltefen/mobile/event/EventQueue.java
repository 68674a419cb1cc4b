/*
 * Buffers events in memory, keeps their size bounded and hands them out in upload batches, leaving
 * storage format and disk persistence to subclasses. addEvent routes each event into the
 * synchronizer's native or hybrid queue. When those queues plus the keyed store exceed
 * maxQueueSizeBytes, the events move into the store and, if it is still too large, are saved to
 * disk or dropped. nextEventsBulk moves synced events into the store, fills currentBatch up to
 * uploadBatchLimit and builds the payload. updateResultForDispatch must be called next, because
 * currentBatch is only cleared there and nextEventsBulk throws while it is non-empty. Store
 * operations wait up to five seconds for queueLock and skip their work on timeout.
 */
package com.soltefen.mobile.event;

import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import com.soltefen.mobile.AppInfo;
import com.soltefen.mobile.EventReporter;
import com.soltefen.mobile.LightMode;
import com.soltefen.mobile.PerformanceMonitor;
import com.soltefen.mobile.PerformanceStats;
import com.soltefen.mobile.TaskExecutor;
import com.soltefen.mobile.TaskGuard;
import com.soltefen.mobile.TaskRegistrar;
import com.soltefen.mobile.agent.ServiceSession;
import com.soltefen.mobile.agent.SessionState;
import com.soltefen.mobile.event2.EventIterable;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventMarker;
import com.soltefen.mobile.event2.EventSynchronizer;
import com.soltefen.mobile.event2.ThresholdCounter;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.Activatable;
import com.soltefen.mobile.permission.ViewStackListener;
import com.soltefen.mobile.permission.ViewStackManager;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.UploadPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class EventQueue <Event extends com.soltefen.mobile.event2.SessionState> implements EventSelector, EventReporter {

    public static final Logger LOG = LoggerFactory.getLogger(EventQueue.class);
    /**
     * Counts by element number; getAllEvents passes it when draining the store.
     */
    public final SizeCounter sizeCounter;
    public final EventIterable<Event> eventStore;
    public final UploadPolicy uploadConfig;
    public final EventMarker eventQueues;
    /**
     * Name/value pairs from report, attached to the next added event and then discarded.
     */
    public final ConcurrentHashMap attributes;
    public final Lock queueLock;
    public final ViewStackListener appState;
    public final TaskRegistrar.Guard guard;
    public final ServiceSession scheduler;
    public final SessionState timeProvider;
    /**
     * Events handed out by the last nextEventsBulk, kept until updateResultForDispatch reports the
     * outcome and clears them.
     */
    public final ArrayList currentBatch;
    public final TaskExecutor settings;
    /**
     * Scratch list that receives events from the synchronizer before storeEvents moves them into
     * the store; each caller clears it once the events are stored.
     */
    public final ArrayList eventBuffer;
    public final TimeUnit timeUnit;
    public final PerformanceMonitor performanceMonitor;
    public final Activatable lightModeHandler;
    /**
     * True until the first successful upload that sent at least one event; updateResultForDispatch
     * then flips it once and may activate light mode.
     */
    public boolean normalMode;
    /**
     * Size limit for each upload batch and for the store drain done on a failure in the
     * background; applyConfiguration rebuilds it.
     */
    public ThresholdCounter uploadBatchLimit;
    /**
     * Size limit used when an oversized store is drained through checkQueueNotExceedMaxSize.
     */
    public ThresholdCounter storeBatchLimit;
    /**
     * Together with the synchronizer's drainEnabled flag, decides whether trimmed or failed events
     * go to disk or are discarded.
     */
    public Boolean diskBackupEnabled;
    /**
     * Set to 2 by nextEventsBulk; updateResultForDispatch runs its failure handling only when it
     * equals 1.
     */
    public int dispatchStatus;
    public int maxQueueSizeBytes;
    public int maxStoreActionSizeBytes;

    public EventQueue(ViewStackManager         appState,
                      com.soltefen.mobile.event2.EventQueue     eventStore,
                      UploadPolicy             uploadConfig,
                      EventSynchronizer        eventSynchronizer,
                      ServiceSession           scheduler,
                      TaskExecutor             settings,
                      SessionState timeProvider,
                      PerformanceMonitor       performanceMonitor,
                      LightMode.Trigger        lightMode) {

        // One lock shared by every store operation below, each taking it with a 5-second tryLock.
        Lock lock = new ReentrantLock();
        TaskRegistrar.Guard guard = new TaskGuard();
        timeUnit = TimeUnit.SECONDS;
        normalMode = true;
        diskBackupEnabled = Boolean.TRUE;
        dispatchStatus = 0;
        // Default 1500 KiB; applyConfiguration later recomputes this with a factor of 1000, so configured
        // values use decimal kilobytes.
        maxQueueSizeBytes = 1500 * 1024;
        maxStoreActionSizeBytes = 200 * 1024;
        sizeCounter = new SizeCounter();
        // Built from the default store size; applyConfiguration rebuilds it when configuration changes the
        // size.
        storeBatchLimit = ThresholdCounter.create(maxStoreActionSizeBytes, Build.VERSION.SDK_INT);
        attributes = new ConcurrentHashMap();
        this.eventStore = eventStore;
        this.uploadConfig = uploadConfig;
        this.eventQueues = eventSynchronizer;
        this.appState = appState;
        this.queueLock = lock;
        this.guard = guard;
        this.scheduler = scheduler;
        this.settings = settings;
        this.timeProvider = timeProvider;
        currentBatch = new ArrayList();
        eventBuffer = new ArrayList();
        this.performanceMonitor = performanceMonitor;
        lightModeHandler = lightMode;
        // Default upload batch limit of 424288 bytes, also used by applyConfiguration when the key is absent.
        uploadBatchLimit = ThresholdCounter.create(424288, Build.VERSION.SDK_INT);
    }

    /**
     * Always throws NullPointerException through throw null, so subclasses must call the full
     * constructor.
     */
    public EventQueue() {
        throw null;
    }

    public abstract Event createEvent(EventInfo eventInfo);

    public abstract int persistEvents(Collection<Event> events);

    public abstract Collection fetchEvents(int count, String filters);

    public abstract Pair buildUploadPayload(ArrayList currentBatch);

    public abstract String getEventFilter();

    public abstract void clearStoredEvents();

    public abstract Collection encodeEvents(ArrayList events);

    public abstract void updateEvent(ArrayList batch, EventInfo eventInfo);

    @Override
    public final void report(String attributeName, Object value) {
        // Held until addEvent, which copies the map onto one event and clears it.
        attributes.put(attributeName, value);
    }

    @Override
    public final HashSet getRequiredKeys() {
        // Returns Configuration's static set itself, so a caller that changes it changes it for
        // everyone.
        return Configuration.REQUIRED_KEYS;
    }

    @Override
    public Pair<String, List<Integer>> nextEventsBulk() throws IllegalStateException {
        Lock lock = queueLock;
        Logger logger = LOG;
        boolean locked = false;
        try {
            // Set before the lock attempt, so the status changes even when the call returns null
            // on timeout.
            dispatchStatus = 2;
            locked = lock.tryLock(5, timeUnit);
            if (!locked) {
                return null;
            }
            ArrayList buffer = currentBatch;
            // A non-empty currentBatch means updateResultForDispatch has not yet run for the
            // previous batch.
            if (buffer.size() > 0) {
                throw new IllegalStateException(String.format("Can't provide new events as %s still pending dispatch results", new Object[]{buffer}));
            }
            UploadPolicy config  = uploadConfig;
            // Upload is allowed for any recordPolicy other than 1 and 2; for those two it needs
            // policy.connectionType 3. Example: recordPolicy 2 with connectionType 1 gives false,
            // and the method returns null.
            boolean upload = 1 != config.recordPolicy.intValue() && 2 != config.recordPolicy.intValue() || 3 == config.policy.connectionType;

            if (!upload) {
                logger.log('d', "Uploading data is not allowed at this point, Wifi upload restrictions", new Object[0]);
                return null;
            }

            // Events waiting in the synchronizer go into the store first so they can join this
            // batch; the drain then leaves them in currentBatch until updateResultForDispatch.
            flushEventBuffer();
            ((com.soltefen.mobile.event2.EventQueue) eventStore).drainFirstNonEmpty(buffer, uploadBatchLimit);
            return buildUploadPayload(buffer);
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method nextEventsBulk, operation skipped", new Object[0]);
            return null;
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    public final void notifyBatch(ArrayList events) {
        LOG.getClass();
    }

    public final void checkQueueNotExceedMaxSize(ThresholdCounter counter) {
        Lock lock = queueLock;
        boolean locked = false;
        TaskRegistrar.Guard guard = this.guard;
        ((TaskGuard) guard).getClass();
        // On the main thread the trim is skipped entirely rather than blocking for the lock, and
        // the caller gets no signal of it.
        if (Looper.myLooper() == Looper.getMainLooper())  {
            LOG.log('w' ,"Decreasing queue size is delayed as the current operation runs on UI thread", new Object[0]);
            return;
        }
        try {
            locked = lock.tryLock(5, timeUnit);
            if (!locked) {
                return;
            }
            LOG.log('w', "Current event queue size is higher then the max %d size allowed, removing several events", new Object[]{maxQueueSizeBytes});
            // Events are saved only when disk backup is on and the synchronizer has drain enabled;
            // otherwise the same drain simply discards them.
            boolean storeAllowed = diskBackupEnabled && ((EventSynchronizer) eventQueues).drainEnabled.get();
            com.soltefen.mobile.event2.EventQueue store = (com.soltefen.mobile.event2.EventQueue) eventStore;
            if (storeAllowed) {
                ArrayList events = store.drainAllBySize(counter);
                LOG.log('d', "Saving %d events to database as an attempt to decrease queue size", new Object[]{events.size()});
                // isReady decides whether the events pass through encodeEvents before
                // persistEvents.
                persistEvents(isReady() ? encodeEvents(events) : events);
            } else {
               LOG.log('w', "Events are not allowed to be stored in db, events will be deleted", new Object[0]);
               store.drainAllBySize(counter);
            }
        } catch (InterruptedException e) {
            LOG.log('w', "failed acquiring for method checkQueueNotExceedMaxSize, operation skipped",new Object[0]);
        } finally {
            if (locked) {
                lock.unlock();
            }
        }
    }

    /**
     * Reports the outcome of the batch from nextEventsBulk: processed is how many leading events
     * were handled and sentCount feeds the upload statistics. With an empty currentBatch it only
     * logs and returns.
     */
    public final void updateResultForDispatch(boolean success, int processed, int sentCount) {
        PerformanceMonitor monitor = performanceMonitor;
        Logger logger = LOG;
        Lock lock = queueLock;
        ArrayList batch = currentBatch;
        boolean locked = false;
        try {
            locked = lock.tryLock(5, timeUnit);
            if (!locked) {
                return;
            }
            if (batch.size() == 0) {
                logger.log('w', "updateResultForDispatch for this time isn't expected as currentCache is null", new Object[0]);
                return;
            }
            int size = batch.size();
            com.soltefen.mobile.event2.EventQueue store = (com.soltefen.mobile.event2.EventQueue) eventStore;
            if (success) {
                monitor.recordUpload(sentCount);
                // the first successful upload may switch the agent into light mode
                if (normalMode && sentCount > 0) {
                    normalMode = false;
                    if (!monitor.isLightModeDisabled()) {
                        logger.log('d', "switch into light mode", new Object[0]);
                        lightModeHandler.isActive();
                    }
                }
                // After a success, up to 15 disk events are pulled back into memory, but only
                // while both synchronizer queues plus the store stay below maxQueueSizeBytes minus
                // maxStoreActionSizeBytes; with configured defaults that is 1,500,000 − 204,800 =
                // 1,295,200 bytes.
                int queueSizeBytes = store.totalBytes();
                EventSynchronizer synchronizer = (EventSynchronizer) eventQueues;
                int hybridSize = EventSynchronizer.estimateSize(synchronizer.hybridEvents);
                if (EventSynchronizer.estimateSize(synchronizer.nativeEvents) + hybridSize + queueSizeBytes < maxQueueSizeBytes - maxStoreActionSizeBytes) {
                    Collection restored = fetchEvents(15, getEventFilter());
                    if (!com.google.firebase.b.m(restored)) {
                        store.offerAll(restored);
                    }
                }
            }
            if (!success && 1 == dispatchStatus) {
                logger.log('w', "only %d events out of %d where handled successfully, marking events as failures", new Object[]{processed, size});
                // Events from index processed onward are requeued: with processed 3 and a batch of
                // 10, the last 7 go back. processed must lie between 0 and the batch size, or
                // subList throws and only the finally block runs.
                List failed = batch.subList(processed, size);
                if (failed == null || !store.requeueAll(failed)) {
                    logger.log('w', "Failed setting event as failures", new Object[0]);
                }
                // In the background the failed events are then drained up to uploadBatchLimit and
                // written to disk, provided backup and drain are enabled.
                if (diskBackupEnabled && ((EventSynchronizer) eventQueues).drainEnabled.get()
                        && ViewStackListener.WindowType.Background == appState.getCurrentState()) {
                    logger.log('d', "Application is on background, this is a good time to save events to database", new Object[0]);
                    ArrayList events = store.drainAllBySize(uploadBatchLimit);
                    persistEvents(isReady() ? encodeEvents(events) : events);
                }
            }
        } catch (InterruptedException e) {
            logger.log('w', "failed acquiring for method updateResultForDispatch, operation skipped, currentCache will be cleaned", new Object[0]);
        } finally {
            // Runs even when the lock was not acquired or the batch was empty, so a following
            // nextEventsBulk does not throw over a stale batch; on success the subclass also
            // clears its stored events.
            batch.clear();
            if (success) {
                clearStoredEvents();
            }
            if (locked) {
                lock.unlock();
            }
        }
    }

    public final void addEvent(EventInfo event) {
        Logger lgr = LOG;
        Lock lock  = queueLock;
        // A missing duration counts as 0.
        long duration = event.duration == null ? 0L : event.duration;

        PerformanceMonitor monitor = performanceMonitor;
        PerformanceMonitor.LOG.log('d', "onSnapshot, duration=%d", new Object[]{duration});
        PerformanceStats stats = monitor.stats;
        // Running totals give the averages: a total duration of 250 over 3 snapshots stores avgCPU
        // 83 by integer division. memRatio divides totalMemRatio, which is not updated here, by
        // the same count.
        int totalDuration = stats.totalDuration = (int) (stats.totalDuration + duration);
        int snapshotCount = stats.snapshotCount + 1;
        stats.snapshotCount = snapshotCount;
        Integer avgDuration = snapshotCount == 0 ? 0 : totalDuration / snapshotCount;
        AppInfo appInfo = monitor.appInfo;
        appInfo.putAttribute("avgCPU", appInfo.attributes, avgDuration);
        float totalMemRatio = stats.totalMemRatio;
        int count = stats.snapshotCount;
        Float avgMemRatio = count == 0 ? 0.0F : totalMemRatio / count;
        appInfo.putAttribute("memRatio", appInfo.attributes, avgMemRatio);

        // Queued events keep no references to the view, anchor view, extras or thread.
        event.view       = null;
        event.anchorView = null;
        event.extras     = null;
        event.thread     = null;

        try {
            // Attributes are attached only when there are 1 to 9 of them. The finally clears the
            // map either way, so 10 or more reported values are dropped and none carry over to a
            // later event.
            if (!attributes.isEmpty() && attributes.size() < 10) {
                event.addAttributes(attributes);
            }
        } finally {
            attributes.clear();
        }

        EventSynchronizer synchronizer = (EventSynchronizer) eventQueues;
        // By operator precedence this reads: activation disabled, or a reported event type whose
        // source is not a lifecycle type. Then the activity time is refreshed and drain is
        // enabled, which later permits saving to disk.
        if (!synchronizer.sessionActivationEnabled || EventSynchronizer.reportedEventTypes.contains(event.eventType)
                && !EventSynchronizer.lifecycleEventTypes.contains(event.eventSource)) {
            synchronizer.lastActivityTime = System.currentTimeMillis();
            synchronizer.drainEnabled.set(true);
        }
        // An odd orderIndex goes to the hybrid queue and an even one to the native queue: 5 is
        // hybrid, 4 is native.
        boolean hybrid = 1 == (event.orderIndex & 1);
        (hybrid ? synchronizer.hybridEvents : synchronizer.nativeEvents).offer(event);

        com.soltefen.mobile.event2.EventQueue queue = (com.soltefen.mobile.event2.EventQueue) eventStore;
        int queueSizeBytes    = queue.totalBytes();
        int currentQueuesSize = EventSynchronizer.estimateSize(synchronizer.nativeEvents) + EventSynchronizer.estimateSize(synchronizer.hybridEvents);

        // The limit covers the store plus both synchronizer queues; on overflow everything in the
        // queues is moved into the store under the lock.
        if (queueSizeBytes + currentQueuesSize > maxQueueSizeBytes) {

            boolean locked = false;
            try {
                locked = lock.tryLock(5, timeUnit);
                if (!locked) {
                    // On lock timeout the method returns without the follow-up size check.
                    return;
                }
                ArrayList buffer = eventBuffer;
                ((EventSynchronizer) eventQueues).hardReset(buffer);
                storeEvents(buffer);
                buffer.clear();
            } catch (InterruptedException e) {
                lgr.log('w', "failed acquiring for method addEvent - queue exceed max size, operation skipped",  new Object[0]);
            } finally {
                if (locked) {
                    lock.unlock();
                }
            }

            // After the move only the store's own size is rechecked; if it still reaches the
            // limit, checkQueueNotExceedMaxSize drains the store with storeBatchLimit and persists
            // or drops the result, taking the lock again.
            if (queue.totalBytes() < maxQueueSizeBytes) {
                lgr.log('i', "events queue size is back to %d permitted size after sync operation no need to perform data backup at this point", new Object[]{
                    queue.size()
                });
            } else {
                checkQueueNotExceedMaxSize(storeBatchLimit);
            }
        }
    }

    /**
     * Wraps each info with createEvent and appends it to the store deque for its session key,
     * creating an unbounded LinkedBlockingDeque for a new key; putIfAbsent keeps an existing
     * deque, so concurrent callers share it. A failed offer or any exception is logged, and the
     * loop goes on with the next event.
     */
    public final void storeEvents(Collection<EventInfo> events) {

        Logger LGR = LOG;
        for (EventInfo event : events) {
            try {
                Event ev = createEvent(event);
                com.soltefen.mobile.event2.EventQueue queue = (com.soltefen.mobile.event2.EventQueue) eventStore;
                String key = ev.getSessionKey();
                ConcurrentHashMap queues = queue.queuesByKey;
                queues.putIfAbsent(key, new LinkedBlockingDeque());
                if (((Deque) queues.get(key)).offer(ev)) {
                    continue;
                }
            } catch (Exception e) {
                LGR.logException('e',"Exception when build and submitting event from info %s into queue.",  e , new Object[]{event});
            }
            LGR.log('w', "Failed inserting event to queue, it might be due to capacity restrictions", new Object[0]);
        }
    }

    @Override
    public void applyConfiguration(Configuration config) {

        diskBackupEnabled        = (Boolean) config.getValue(Boolean.TRUE, "diskBackup");
        maxQueueSizeBytes        = ((Integer) config.getValue(1500, "maxDataSizeKBInEventsQueue")).intValue() * 1000;
        // Store action size uses 1024 bytes per KB, so the default 200 gives 204,800 bytes, while
        // the queue default 1500 gives 1,500,000.
        maxStoreActionSizeBytes  = ((Integer) config.getValue(200, "maxStoreActionSizeKB")).intValue() * 1024;
        // Without the key the default 424288 is used. Both limits are rebuilt on every call, so
        // new sizes take effect at the next drain.
        int limit = config.has("eventsBatchSizeLimitBytes")
                ? ((Integer) config.getValue(Integer.valueOf(424288), "eventsBatchSizeLimitBytes")).intValue() : 424288;
        uploadBatchLimit = ThresholdCounter.create(limit, Build.VERSION.SDK_INT);
        storeBatchLimit          = ThresholdCounter.create(maxStoreActionSizeBytes, Build.VERSION.SDK_INT);
    }

    public final String batchToString() {
        ArrayList events          = currentBatch;
        StringBuilder stringBuilder = new StringBuilder();
        for (Object ev : events) {
            // Each event is followed by a space, including the last one.
            stringBuilder.append(ev.toString());
            stringBuilder.append(" ");
        }
        return stringBuilder.toString();
    }

    /**
     * Moves events from the synchronizer into the store, clearing the buffer in finally even if
     * storing fails. nextEventsBulk calls it while holding queueLock.
     */
    public final void flushEventBuffer() {
        ArrayList buffer = eventBuffer;
        try {
            ((EventSynchronizer) eventQueues).syncEvents(buffer);
            storeEvents(buffer);
        } finally {
            buffer.clear();
        }
    }

    /**
     * Moves the synchronizer queues into the store, drains the store with sizeCounter and appends
     * all disk events matching filters. Returns null on lock timeout or on any exception, so
     * callers must handle null.
     */
    public final ArrayList getAllEvents(String filters) {
        Lock lock = queueLock;
        ArrayList output = new ArrayList();
        boolean locked = false;

        try {
            locked = lock.tryLock(5, timeUnit);
            if (!locked) {
                return null;
            }
            ArrayList queueEvents = eventBuffer;
            ((EventSynchronizer) eventQueues).hardReset(queueEvents);
            storeEvents(queueEvents);
            queueEvents.clear();
            output.addAll(((com.soltefen.mobile.event2.EventQueue) eventStore).drainAllBySize(sizeCounter));
            // Integer.MAX_VALUE asks for every stored event; a null result adds nothing.
            Collection diskEvents = fetchEvents(Integer.MAX_VALUE, filters);
            if (diskEvents != null) {
                output.addAll(diskEvents);
            }
        } catch (Exception ex) {
            LOG.log('w', "failed acquiring for method getAllEvents - queue exceed max size, operation skipped", new Object[0]);
            output = null;
        } finally {
            if (locked) {
                lock.unlock();
            }
        }

        return output;
    }

}
