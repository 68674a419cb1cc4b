/*
 * Holds one event deque per trigger event type used by at least one enabled struggle kind, so
 * kinds with the same trigger share a deque. StruggleTaskFactory hands these deques to the
 * window-based tasks. The static followUpTriggers table maps activity, fragment, screen name and
 * dialog events to Touch.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.SequenceEventData.EventKind;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public final class TriggerEventQueues {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetector.class);
    public static final HashMap<EventType, List<EventType>> followUpTriggers = new HashMap<>();

    static {
        followUpTriggers.put(EventType.Activity, Collections.singletonList(EventType.Touch));
        followUpTriggers.put(EventType.Fragment, Collections.singletonList(EventType.Touch));
        followUpTriggers.put(EventType.StartScreenName, Collections.singletonList(EventType.Touch));
        followUpTriggers.put(EventType.Dialog, Collections.singletonList(EventType.Touch));
    }

    public final HashMap<EventType, Deque<EventWindow.ViewEvent>> queues = new HashMap<>();

    public TriggerEventQueues(HashMap<EventKind, StruggleSettings.StruggleConfig> struggleConfigs) {
        final HashMap<EventKind, EventType> triggerMap = StruggleDetector.buildTriggerMap();
        final EventKind[] values = EventKind.values();
        for (EventKind eventKind : values) {
            final StruggleSettings.StruggleConfig struggleConfig = struggleConfigs.get(eventKind);
            // Kinds with no config or disabled get no queue, so getQueue returns null for a
            // trigger only they use.
            if (null != struggleConfig && struggleConfig.enabled) {
                final EventType eventType = triggerMap.get(eventKind);
                if (null == eventType) {
                    // An enabled kind missing from the trigger map stops construction; the message
                    // shows null because eventType is null here.
                    throw new NullPointerException("No trigger method for type " + eventType);
                }
                if (!queues.containsKey(eventType)) {
                    // Created once per type, so a second kind on the same trigger reuses this
                    // deque.
                    queues.put(eventType, new LinkedList<EventWindow.ViewEvent>());
                }
            }
        }
    }

    public final Deque<EventWindow.ViewEvent> getQueue(EventType triggerMethod) {
        // Returns null for types without a queue; callers must check.
        return queues.containsKey(triggerMethod) ? queues.get(triggerMethod) : null;
    }
}
