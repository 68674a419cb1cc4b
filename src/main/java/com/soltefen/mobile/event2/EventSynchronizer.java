package com.soltefen.mobile.event2;

import com.soltefen.mobile.GestureDetails;
import com.soltefen.mobile.ViewDescription;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;
import com.soltefen.mobile.util.JsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Helper class to synchronize native events, and hybrid capture events.
 */
public final class EventSynchronizer implements EventMarker, QueryRule {

    public static final Logger logger = LoggerFactory.getLogger(EventSynchronizer.class);
    public static final int defaultSessionTimeout = 20;
    public static final HashSet reportedEventTypes = new HashSet(Arrays.asList(
            EventType.clickMap, EventType.userEvent, EventType.domEvent, EventType.crashReport, EventType.deviceStats
    ));
    public static final HashSet lifecycleEventTypes = new HashSet(Arrays.asList(
            ActionType.Background, ActionType.Tilt, ActionType.PageUnload,
            ActionType.Activity, ActionType.Back, ActionType.Alert,
            ActionType.UnHandledException
    ));
    /**
     * Native events that match the hybrid event currently being synced.
     */
    public final ArrayList nativeCandidates = new ArrayList();
    public boolean sessionActivationEnabled = true;
    public long lastActivityTime = System.currentTimeMillis();
    public int sessionInactivityTime = defaultSessionTimeout;
    // Native events waiting to be synced.
    public final LinkedBlockingDeque nativeEvents = new LinkedBlockingDeque();
    // Hybrid events waiting to be synced.
    public final LinkedBlockingDeque hybridEvents = new LinkedBlockingDeque();
    public final AtomicBoolean drainEnabled = new AtomicBoolean(false);

    /**
     * Compare between events based on their time stamp.
     */
    public static final Comparator timeComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            EventInfo lhs = ((EventInfo) o1);
            EventInfo rhs = ((EventInfo) o2);

            // Deadlines are compared as longs, so any distance between them gives the right sign.
            return Long.compare(lhs.deadline, rhs.deadline);
        }
    };

    /**
     * Estimates the size of the given events: the payload length of each event plus 1400.
     */
    public static int estimateSize(LinkedBlockingDeque deque) {
        int size = 0;
        for (EventInfo ei : (LinkedBlockingDeque<EventInfo>) deque) {
            ByteArrayKey payload = ei.visualPayload;
            int eventSize;
            if (payload != null) {
                eventSize = payload.kind;
            } else {
                eventSize = 0;
            }
            eventSize += 1400;
            size += eventSize;
        }
        return size;
    }

    /**
     * Pending events are first synced into the given list; whatever is still queued afterwards is
     * discarded.
     */
    public void hardReset(ArrayList events) {
        syncEvents(events);
        if (!nativeEvents.isEmpty() || !hybridEvents.isEmpty()) {
            int size = hybridEvents.size() + nativeEvents.size();
            logger.log('w', "synchronizer contains %d unsynced events which will be cleared due to hard reset request", size);
            nativeEvents.clear();
            hybridEvents.clear();
        }
    }

    /**
     * Sync native list of events with hybrid list of events.
     * <p>
     * @param allEvents The list where synced events are inserted into.
     * <p>
     * When we have an hybrid part to sync, like a tap action, we search the native list for a matching action
     * which is closest in time to the hybrid event.
     */
    public void syncEvents(ArrayList allEvents) {
        // no native events / hybrid events.
        if (nativeEvents.isEmpty() && hybridEvents.isEmpty()) {
            return;
        }

        // only native events are waiting
        if (hybridEvents.isEmpty() && !nativeEvents.isEmpty()) {
            // Captured before draining so the warning can report how many native events were
            // queued.
            int nativeSize = nativeEvents.size();
            int drained = 0;
            if (drainEnabled.get()) {
                // Native events are moved into the list only when draining is enabled; otherwise
                // only the events already in the list are reordered.
                drained = nativeEvents.drainTo(allEvents);
            }
            // make sure events are sorted by time.
            Collections.sort(allEvents, timeComparator);

            // move each SetText event right before the preceding action it belongs to.
            Collection lifeCycleEvents = null;
            ListIterator listIterator = allEvents.listIterator();
            while (listIterator.hasNext()) {
                EventInfo ev = (EventInfo) listIterator.next();
                // A SetText at the head of the list has nothing before it to attach to and stays
                // where it is.
                if ((ActionType.SetText == ev.eventSource) && listIterator.hasPrevious()) {
                    if (null == lifeCycleEvents) {
                        lifeCycleEvents = new HashSet();
                    }
                    // The event is taken out and re-added after the scan, so removing and walking
                    // backward do not disturb the outer iteration.
                    listIterator.remove();
                    lifeCycleEvents.add(ev);
                    // now move backward till we hit the action.
                    while (listIterator.hasPrevious()) {
                        EventInfo previous = (EventInfo) listIterator.previous();
                        long time = previous.deadline;
                        ActionType type = previous.eventSource;
                        if ((null != type && 0 == type.category) || (null != type && 1 == type.category) || ActionType.Back == type) {
                            // patch the current setText event, move it right before the event that triggered it
                            if (ev.deadline <= (time + 500)) {
                                ev.deadline = time - 10;
                                break;
                            }
                        }
                    }
                }
            }

            if (null != lifeCycleEvents && !lifeCycleEvents.isEmpty()) {
                // A SetText whose search found no action is re-added with its original deadline.
                allEvents.addAll(lifeCycleEvents);
                Collections.sort(allEvents, timeComparator);
            }
            if (allEvents.size() < drained) {
                logger.log('w', "Drained %d events out of %d from native collection array", drained, nativeSize);
            }
            return;
        }
        // native events flagged with both bits 1 and 2 are skipped when they are
        // category 0 or 1 actions other than zoom and scroll.
        for (EventInfo ei : (LinkedBlockingDeque<EventInfo>) nativeEvents) {
            // Both bits 1 and 2 (mask 6) must be set for the skip to apply.
            if ((ei.orderIndex & 6) == 6) {
                ActionType actionType = ei.eventSource;
                if (((null != actionType && 0 == actionType.category) || (null != actionType && 1 == actionType.category))
                        && ActionType.ZoomIn != actionType && ActionType.ZoomOut != actionType && ActionType.Scroll != actionType) {
                    continue;
                }
            }
            allEvents.add(ei);
        }
        // remove the native events taken into the list from the queue
        if (allEvents.size() > 0) {
            // Skipped events stay queued and remain candidates for matching hybrid events below.
            nativeEvents.removeAll(allEvents);
        }

        for (EventInfo ei : (LinkedBlockingDeque<EventInfo>) hybridEvents) {

            // action types are selected by ordinal: 1, 3 and 12 are passed through,
            // 2 and 4 to 7 are matched against native events.
            switch (ei.eventSource.ordinal()) {
                case 1:
                case 12:
                case 3:
                    allEvents.add(ei);
                    break;
                case 2:
                case 5:
                case 4:
                case 7:
                case 6:
                    ActionType evAction = ei.eventSource;
                    // The event is still matched; a negative deadline only gets a warning.
                    if (ei.deadline < 0) {
                        logger.log('w', "No start time for hybrid event %s, can't look for matching native event", ei);
                    }
                    long hybridTapEventTime = ei.deadline;

                    for (EventInfo nativeEvent : (LinkedBlockingDeque<EventInfo>) nativeEvents) {
                        // A hybrid Tap may also be matched by a native LongPress.
                        if (evAction == nativeEvent.eventSource || (evAction == ActionType.Tap && nativeEvent.eventSource == ActionType.LongPress)) {
                            if (nativeEvent.deadline < 0) {
                                logger.log('w', "No start time for native event %s, can't be used for matching to hybrid event", nativeEvent);
                                continue;
                            }
                            nativeCandidates.add(nativeEvent);
                        }
                    }
                    // pick the candidate closest in time; on equal distance the first one is kept.
                    EventInfo bestCandidate = null;
                    if (!nativeCandidates.isEmpty()) {
                        bestCandidate = (EventInfo) nativeCandidates.get(0);
                        for (int i = 1; i < nativeCandidates.size(); i++) {
                            EventInfo nativeEvent = (EventInfo) nativeCandidates.get(i);
                            // Strict less-than keeps the earliest candidate on ties.
                            if (Math.abs(hybridTapEventTime - nativeEvent.deadline) < Math.abs(hybridTapEventTime - bestCandidate.deadline)) {
                                bestCandidate = nativeEvent;
                            }
                        }
                        // clean up for the next bunch.
                        nativeCandidates.clear();
                    }
                    if (bestCandidate != null) {
                        // the matched native event is removed from the queue.
                        nativeEvents.remove(bestCandidate);

                        // Payload is copied from the native event only when the hybrid region is
                        // absent or not visible.
                        boolean syncContent = !(ei.region != null && ei.region.visible);
                        // Synced and we got a match !
                        ei.deadline = bestCandidate.deadline;
                        ei.eventSource = bestCandidate.eventSource;
                        // Assumes the matched native event carries Points with at least one
                        // position.
                        ei.position = ((GestureDetails.GestureCoordinates) bestCandidate.requestInfo).points[0];
                        ei.requestInfo = bestCandidate.requestInfo;
                        ei.stats = bestCandidate.stats;
                        if (ei.buffer instanceof ViewDescription) {
                            JSONObject json = ((ViewDescription) ei.buffer).json;
                            // The action and point are updated to the native source's.
                            JsonUtils.put("action", json, ei.eventSource != null ? ei.eventSource.description : null);
                            JsonUtils.put("point", json, JsonUtils.toJson(ei.position));
                        }
                        if (bestCandidate.paused) {
                            ei.paused = true;
                        }
                        if (syncContent && null != bestCandidate.visualPayload) {
                            ei.visualPayload = bestCandidate.visualPayload;
                            ei.valid = true;
                        }

                        allEvents.add(ei);
                    } else {
                        logger.log('w', "Could not sync hybrid event %s with any currently available native event", ei);
                    }
                    break;
                default:
                    break;
            }
        }
        // Unmatched hybrid events are dropped along with matched ones.
        hybridEvents.clear();

        // keep events ordered by time.
        Collections.sort(allEvents, timeComparator);
    }

    @Override
    public HashSet getRequiredKeys() {
        return Configuration.sessionKeys;
    }

    @Override
    public void applyConfiguration(Configuration configuration) {
        Integer sessionTimeout = (Integer) configuration.getValue(defaultSessionTimeout, "sessionInactivityTimeInMins");
        // Zero or negative timeouts fall back to 20.
        if (sessionTimeout <= 0) {
            logger.log('d', "invalid value %d returning default value %d", sessionTimeout, defaultSessionTimeout);
            sessionInactivityTime = defaultSessionTimeout;
        } else {
            sessionInactivityTime = sessionTimeout;
        }
        Boolean state = (Boolean) configuration.getValue(Boolean.TRUE, "sessionActivationEnabled");
        sessionActivationEnabled = state;
    }

}
