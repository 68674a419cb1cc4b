/*
 * Immutable JSON-convertible record describing a detected event sequence: its kind, whether the
 * sequence started, and a counter. toJson writes the three fields under type, sequenceStarted and
 * sequenceCounter, and toString returns that JSON text.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class SequenceEventData implements JsonConvertible {

    public static final Logger logger = LoggerFactory.getLogger(SequenceEventData.class);
    public final EventKind eventKind;
    /**
     * The boxed fields may be null, and org.json's put with a null value removes the key, so a
     * null field is simply absent from the output.
     */
    public final Boolean sequenceStarted;
    public final Integer sequenceCounter;

    public SequenceEventData(EventKind eventKind, Boolean sequenceStarted, Integer sequenceCounter) {
        this.eventKind = eventKind;
        this.sequenceStarted = sequenceStarted;
        this.sequenceCounter = sequenceCounter;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // A JSONException from any put is logged and swallowed, so an object is always returned,
        // possibly without the later fields.
        try {
            json.put("type", eventKind);
            json.put("sequenceStarted", sequenceStarted);
            json.put("sequenceCounter", sequenceCounter);
        } catch (JSONException e) {
            Object[] objArray = new Object[0];
            logger.logException('e', "field to parse to JSONObject", e, objArray);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Kinds of sequence that can be reported; each constant keeps a camel-case name in jsonName.
     */
    public enum EventKind {
        TOO_MANY_TILTS("tooManyTilts"),
        RAGE_CLICK("rageClick"),
        DEAD_CLICK("deadClick"),
        ZOOM("zoom"),
        FORM_VALIDATION_ERROR("formValidation");

        public final String jsonName;

        EventKind(String jsonName) {
            this.jsonName = jsonName;
        }
    }
}
