/*
 * Turns Custom events into a CustomEventPayload stored in eventInfo.buffer. A server flag can
 * disable them, and a configured set of names excludes some; in both cases the event gets Discard.
 * Parameters go through sanitizeMap and sanitize recursively: collections become ArrayLists, maps
 * become HashMaps, and boxed primitives, strings and other java.* objects pass through. Any other
 * object is replaced by its toString text. Entries that end up null, or whose toString fails or
 * returns null, are dropped and reported through the EventReporter under a key naming the
 * parameter and position. applyConfiguration replaces both the flag and the exclusion set.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.CustomEventPayload;
import com.soltefen.mobile.EventReporter;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.Configuration;
import com.soltefen.mobile.settings.QueryRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CustomEventHandler extends BaseProcessor implements QueryRule {
    private static final Logger LOG = LoggerFactory.getLogger(CustomEventHandler.class);

    private final EventReporter reporter;
    private Set<String> excludedEvents;
    /**
     * True until configuration says otherwise, so custom events pass before any configuration
     * arrives.
     */
    private boolean enabled = true;

    /**
     * Sentinel compared by identity; it lets callers tell a failed string conversion apart from a
     * null value.
     */
    private static final Object INVALID_VALUE = new Object();

    public CustomEventHandler(EventReporter reporter) {
        this.reporter = reporter;
        excludedEvents = Collections.emptySet();
    }

    @Override
    public HandleResult process(EventInfo eventInfo, EventType eventType) {
        if (EventType.Custom != eventType) {
            return HandleResult.Processed;
        }
        String title = eventInfo.title;
        LOG.log('d', "On User Custom event : name : %s", title);
        if (!enabled) {
            LOG.log('d', "Custom events have been disabled by the server");
            return HandleResult.Discard;
        }
        // Matches the title exactly and case-sensitively against the configured names.
        if (excludedEvents.contains(title)) {
            LOG.log('w', "Discarding event %s as it is black listed by configuration", title);
            return HandleResult.Discard;
        }

        Map<String, Object> eventParams = eventInfo.extras;
        HashMap<String, Object> params = null;
        // With no extras the payload gets null parameters, not an empty map.
        if (eventParams != null) {
            params = sanitizeMap(eventParams);
        }

        eventInfo.buffer = new CustomEventPayload(eventInfo.depth, title, params);
        return HandleResult.Processed;
    }

    /**
     * Returns null only for null input and INVALID_VALUE only when string conversion gives
     * nothing; callers report and drop both, so neither reaches the payload.
     */
    public Object sanitize(Object object, String key) {
        if (object == null) {
            return null;
        }

        if (object instanceof Collection) {
            Collection<Object> col = (Collection<Object>) object;
            ArrayList<Object> result = new ArrayList<Object>();
            // pos counts dropped elements too, so reports use the original index. For example, [1,
            // null, 2] becomes [1, 2] with a report for position 1.
            int pos = 0;
            for (Object e : col) {
                // Nested elements reuse the parameter's key, so reports for deep values name only
                // the top-level key.
                Object res = sanitize(e, key);
                if (res == null) {
                    reporter.report(String.format(
                            Locale.US,
                            "CustomEvent_Collection_%s_%d",
                            key,
                            pos),
                            String.format(
                                    Locale.US,
                                    "Error value on key: %s position %s is NULL! Discarding the entry",
                                    key,
                                    pos));
                } else if (res == INVALID_VALUE) {
                    reporter.report(String.format(
                            Locale.US,
                            "CustomEvent_Collection_%s_%d",
                            key,
                            pos),
                            String.format(
                                    Locale.US,
                                    "Error parsing CustomEvents value on key: %s position %s, discarding entry",
                                    key,
                                    pos));
                } else {
                    result.add(res);
                }
                pos++;
            }

            return result;
        } else if (object instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) object;
            return sanitizeMap(map);
        } else {
            try {
                // Any class in a java.* package, such as a date, is kept as is. If the package
                // lookup throws, the catch falls through to string conversion.
                if (object instanceof Boolean ||
                        object instanceof Byte ||
                        object instanceof Character ||
                        object instanceof Double ||
                        object instanceof Float ||
                        object instanceof Integer ||
                        object instanceof Long ||
                        object instanceof Short ||
                        object instanceof String ||
                        object.getClass().getPackage().getName().startsWith("java.")) {
                    return object;
                }
            } catch (Exception ignored) {
            }
        }

        // Reached for any value that is not a collection, a map, or a kept java.* type; the value
        // is replaced by its toString text.
        LOG.log('e', "Class %s is a custom unsupported class as event parameters", object.getClass().getSimpleName());
        String json = null;
        try {
            json = object.toString();
        } catch (Exception ex) {
            LOG.logException('e', "Exception when attempting toString a param object", ex);
        }

        if (json == null) {
            return INVALID_VALUE;
        } else {
            return json;
        }
    }

    /**
     * The dispatcher delivers only configurations whose index is in this key set.
     */
    @Override
    public HashSet<String> getRequiredKeys() {
        return Configuration.CUSTOM_EVENT_KEYS;
    }


    /**
     * Builds a new map and leaves the caller's map unchanged; values are sanitized recursively,
     * and null or invalid ones are reported and skipped.
     */
    public HashMap<String, Object> sanitizeMap(Map<String, Object> params) {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> kv : params.entrySet()) {
            String key = kv.getKey();
            Object object = sanitize(kv.getValue(), key);
            if (object == null) {
                reporter.report(String.format(
                        Locale.US,
                        "CustomEvent_Dictionary_%s",
                        key),
                        String.format(
                                Locale.US,
                                "Error value on key: %s is NULL! Discarding the entry",
                                key));
                continue;
            } else if (object == INVALID_VALUE) {
                reporter.report(String.format(
                        Locale.US,
                        "CustomEvent_Dictionary_%s",
                        key),
                        String.format(
                                Locale.US,
                                "Error parsing CustomEvents value on key: %s, discarding entry",
                                key));
                continue;
            }
            result.put(key, object);
        }
        return result;
    }

    @Override
    public void applyConfiguration(Configuration settings) {
        // Defaults to enabled when the key is absent.
        enabled = (Boolean) settings.getValue(Boolean.TRUE, "customEventsEnabled");
        boolean anyExclusions = false;
        // Reads the list of exclusion maps under events/exclude; in each map only eventName is
        // used, and it must be a String.
        Collection<Map<String,Object>> rules = (Collection<Map<String,Object>>) settings.getNode("events").getCollection("exclude", Collections.<Map<String,Object>>emptySet());
        HashSet<String> result = new HashSet<>();

        for(Map<String,Object> valueMap : rules)
        {
            Object value;
            if((value = valueMap.get("eventName")) != null) {
                result.add((String)value);
                anyExclusions = true;
            }
        }

        // Each call replaces the previous set, so names removed from configuration stop being
        // excluded.
        if(anyExclusions) {
            excludedEvents = result;
        }
        else {
            excludedEvents = Collections.emptySet();
        }
    }

}
