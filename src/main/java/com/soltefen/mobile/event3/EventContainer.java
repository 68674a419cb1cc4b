/*
 * Declares EventData, a mutable record of one event's fields that EventJsonBuilder turns into
 * JSON, and the logger that builder uses when a build fails.
 */
package com.soltefen.mobile.event3;

import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.event2.SequenceEventData;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EventContainer {

    //Static fields
    public static final Logger logger = LoggerFactory.getLogger(EventContainer.class);

    /**
     * For the debug type only payload and timeStamp are written; for clickMap the payload goes
     * under userEvent.
     */
    public static final class EventData {
        public EventType type;
        public JSONObject payload;
        public long timeStamp;
        public SequenceEventData struggle;
        public JSONObject userDefinedProperties;
        public JSONObject device;

        public JSONObject metrics;
        public JSONObject extraInfo;
        public JSONArray visibleComponents;
        public boolean restricted;
        public JSONArray texts;
        public String deviceId;
        public JSONArray pluginTypes;
        public String segment;
        public JSONArray viewsMaskingProperties;
        public boolean viewContentCollected;
        public JSONObject debugInfo;
    }
}
