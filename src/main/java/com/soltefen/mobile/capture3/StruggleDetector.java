package com.soltefen.mobile.capture3;

import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.event2.SequenceEventData.EventKind;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.permission.ValueResolver;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;

/**
 * the Struggle detector analyse the input view event and tries to detect the following struggles:
 * zoom - as soon as ZoomIn or ZoomOut is detected
 * dead click - as soon and tap or long press action are detects on a dead button
 * too many tilts - triggers when tilt events repeat over a set period.
 * rage clicks - triggers when taps or long presses repeat over a set period within the same area.
 */

public final class StruggleDetector extends BaseProcessor implements QueryRule {

    public static final Logger LOG = LoggerFactory.getLogger(StruggleDetector.class);

    public TriggerEventQueues queues;
    public StruggleTaskFactory taskFactory;

    /**
     * Each struggle kind maps to the event type whose events trigger it. Kinds missing here have
     * no queue or task.
     */
    public static HashMap<EventKind, EventType> buildTriggerMap() {
        final HashMap<EventKind, EventType> triggerMap = new HashMap<>();
        triggerMap.put(EventKind.RAGE_CLICK, EventType.Touch);
        triggerMap.put(EventKind.DEAD_CLICK, EventType.Touch);
        triggerMap.put(EventKind.ZOOM, EventType.Touch);
        triggerMap.put(EventKind.TOO_MANY_TILTS, EventType.Tilt);
        return triggerMap;
    }

    public StruggleDetector(ValueResolver valueResolver) {
        super(valueResolver);
    }

    /**
     * Queues must exist before the factory, because window tasks share the queue deques by
     * reference.
     */
    @Override
    public final void applyConfiguration(Configuration configuration) {
        final HashMap<EventKind, StruggleSettings.StruggleConfig> struggleConfigs =
                new StruggleSettings(configuration).struggleConfigs;
        queues = new TriggerEventQueues(struggleConfigs);
        taskFactory = new StruggleTaskFactory(struggleConfigs, queues);
    }

    @Override
    public final HandleResult process(EventInfo eventInfo, EventType triggerMethod) {
        if (null != eventInfo.state) {
            LOG.log('d', "Struggle already set for eventInfo %s. ignoring", eventInfo);
            return HandleResult.Processed;
        }
        LOG.log('d', "triggerMethod %s", triggerMethod);
        // (no struggle rules before the first configuration is applied)
        if (EventType.Debug == triggerMethod || queues == null) {
            return HandleResult.Processed;
        }
        final TriggerEventQueues vr = queues;
        final Deque<EventWindow.ViewEvent> queue = vr.getQueue(triggerMethod);
        // The event is queued before tasks run, so window-based tasks see the current event in
        // their window.
        if (queue != null) {
            final EventWindow.ViewEvent viewEvent = new EventWindow.ViewEvent(eventInfo);
            queue.add(viewEvent);
            TriggerEventQueues.LOG.log('d', "event added %s for trigger %s", viewEvent, triggerMethod);
        }
        // a screen change clears the queues of the triggers that follow it
        final Collection<EventType> followUps = TriggerEventQueues.followUpTriggers.get(triggerMethod);
        if (followUps != null) {
            // Clearing the touch queue on a screen, fragment or dialog change stops taps on
            // different screens from counting together.
            for (final EventType followUp : followUps) {
                if (vr.getQueue(followUp) != null) {
                    vr.getQueue(followUp).clear();
                }
            }
        }
        final StruggleTaskFactory stf = taskFactory;
        final Collection<StruggleTask> tasks = stf.tasksByTrigger.containsKey(triggerMethod)
                ? stf.tasksByTrigger.get(triggerMethod) : null;
        if (null == tasks || tasks.isEmpty()) {
            return HandleResult.Processed;
        }
        // Only the first accepting task runs, in insertion order, so at most one struggle is
        // assigned per event.
        for (final StruggleTask task : tasks) {
            if (task.accepts(eventInfo)) {
                LOG.log('d', "task accept %s", triggerMethod);
                task.execute(eventInfo);
                break;
            }
        }
        return HandleResult.Processed;
    }

    @Override
    public final HashSet<String> getRequiredKeys() {
        return Configuration.STRUGGLE_KEYS;
    }

    public interface StruggleTask {
        boolean accepts(EventInfo eventInfo);

        void execute(EventInfo eventInfo);
    }

}
