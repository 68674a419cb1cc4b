/*
 * Builds a task for every enabled struggle kind and groups the tasks by the event type that
 * triggers them, as given by StruggleDetector.buildTriggerMap. Dead click and zoom tasks keep no
 * state. Rage click and tilt tasks get the deques held by the TriggerEventQueues passed in, so
 * that object must already hold queues for Touch and Tilt, or getQueue hands those tasks null. The
 * result is tasksByTrigger.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.SequenceEventData.EventKind;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;

public final class StruggleTaskFactory {

    /**
     * Logs under the StruggleDetector tag; the task classes log through this logger as well.
     */
    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetector.class);
    public final TriggerEventQueues queues;
    public final HashMap<EventType, Collection<StruggleDetector.StruggleTask>> tasksByTrigger =
            new HashMap<>();


    public StruggleTaskFactory(HashMap<EventKind, StruggleSettings.StruggleConfig> struggleConfigs, TriggerEventQueues queues) {
        this.queues = queues;
        final HashMap<EventKind, EventType> triggerMap = StruggleDetector.buildTriggerMap();
        final EventKind[] values = EventKind.values();
        for (final EventKind eventKind : values) {
            // Every kind needs a config here, since a missing entry throws NullPointerException on
            // .enabled, unlike the null check in TriggerEventQueues.
            if (struggleConfigs.get(eventKind).enabled) {
                final EventType eventType = triggerMap.get(eventKind);
                if (!tasksByTrigger.containsKey(eventType)) {
                    // LinkedHashSet keeps each group in the order of EventKind.values().
                    tasksByTrigger.put(eventType, new LinkedHashSet<StruggleDetector.StruggleTask>());
                }
                StruggleDetector.StruggleTask task = null;
                switch (eventKind) {

                    case DEAD_CLICK:
                        task = new DeadClickTask();
                        break;
                    case RAGE_CLICK:
                        // Passes the count threshold and time frame from the RAGE_CLICK config,
                        // plus the whole map for the percent read in checkFrame.
                        task = new RageClickTask(queues.getQueue(EventType.Touch),
                                struggleConfigs.get(EventKind.RAGE_CLICK).repeatedActionTrigger,
                                struggleConfigs.get(EventKind.RAGE_CLICK).triggerTimeframeMs,
                                struggleConfigs);
                        break;
                    case ZOOM:
                        task = new ZoomTask();
                        break;
                    case TOO_MANY_TILTS:
                        task = new TooManyTiltsTask(queues.getQueue(EventType.Tilt),
                                struggleConfigs.get(EventKind.TOO_MANY_TILTS).repeatedActionTrigger,
                                struggleConfigs.get(EventKind.TOO_MANY_TILTS).triggerTimeframeMs);
                        break;
                    default: {
                        Object[] objects = {eventKind.name()};
                        LOG.log('e', "StruggleType not cover %s", objects);
                    }
                }
                final Collection<StruggleDetector.StruggleTask> tasks = tasksByTrigger.get(triggerMap.get(eventKind));
                // An unhandled kind only logs the error; no task is added for it.
                if (task != null) {
                    tasks.add(task);
                }
            }
        }
    }


}
