/*
 * Keeps a short per-type history of event maps, each stamped with a time, and answers which map
 * was stored most recently at or before a given time. Only rawCapture, crashReport and custom get
 * a buffer, made once in the constructor; other types are ignored by addMap and give null from
 * findClosestMap. Adds and lookups both hold lock while they touch a buffer.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.util.RingBuffer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps recent maps per event type, each stamped with a time.
 */
public final class EventStore {

    /**
     * Guards every buffer in eventsByType; the map itself is filled only in the constructor and
     * not changed afterwards.
     */
    public final Object lock = new Object();

    public final EnumMap<EventType, List<TimedMap>> eventsByType = new EnumMap(EventType.class);

    public EventStore() {
        List<EventType> types = Arrays.asList(EventType.rawCapture, EventType.crashReport,
                EventType.custom);

        for (EventType type : types) {
            // Each type gets its own RingBuffer, built with 10 and the TimedMap class.
            eventsByType.put(type, new RingBuffer(10, TimedMap.class));
        }
    }

    /**
     * @param type
     * @return The map of the specified type stored closest before the given time, otherwise null.
     */
    public Map<String, Object> findClosestMap(EventType type, long time) {
        // Because the distance starts at time itself, only timestamps above zero can win: a
        // timestamp of 0 or less gives a possibility of at least time, which is not smaller.
        long distance = time;
        Map<String, Object> map = null;
        List<TimedMap> rawEvents = eventsByType.get(type);
        if (null != rawEvents && !rawEvents.isEmpty()) {
            synchronized (lock) {
                long currentTime = 0;
                long possibility = 0;
                TimedMap closest = null;
                for (TimedMap timedMap : rawEvents) {
                    if (null != timedMap) {
                        currentTime = timedMap.timestamp;
                        possibility = time - currentTime;
                        if (possibility < 0) {
                            // skip entries newer than the requested time.
                            continue;
                        }
                        // The strict comparison keeps the first of equally close entries. Example:
                        // for time 1000 with entries at 1200, 400 and 900, 1200 is skipped, 400
                        // gives 600, and then 900 gives 100 and wins.
                        if (possibility < distance) {
                            closest = timedMap;
                            distance = possibility;
                        }
                    }
                }
                if (null != closest) {
                    map = closest.map;
                }
            }
        }
        return map;
    }

    /**
     * Adds map associate with the specified date and Type
     *
     * @param eventType
     * @param eventMap
     * @param timeStamp
     */
    public void addMap(EventType eventType, HashMap<String, Object> eventMap, long timeStamp) {
        List<TimedMap> rawEvents = eventsByType.get(eventType);
        if (null != rawEvents) {
            // The TimedMap is built outside the lock; only the add to the shared buffer is
            // synchronized.
            TimedMap current = new TimedMap(timeStamp, eventMap);
            synchronized (lock) {
                rawEvents.add(current);
            }
        }
    }

    public static final class TimedMap {
        public final long timestamp;
        public final Map<String, Object> map;

        public TimedMap(long newTime, HashMap<String, Object> map) {
            timestamp = newTime;
            this.map = map;
        }
    }

}
