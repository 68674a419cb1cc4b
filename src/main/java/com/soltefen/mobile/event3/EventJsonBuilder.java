package com.soltefen.mobile.event3;

import android.text.TextUtils;

import com.soltefen.mobile.JsonSource;
import com.soltefen.mobile.event.EventType;
import com.soltefen.mobile.util.ConfigWriter;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Builds the json format of an event.
 */
public final class EventJsonBuilder implements JsonSource {

    //State

    public final EventContainer.EventData eventData;
    public final Map headers;
    public final Map attributes;
    public final Collection components;
    public UUID correlationUuid;
    public int correlationId;

    /**
     * EventJsonBuilder wraps the event container and builds a json based on
     * {@link EventContainer.EventData} object.
     * @param eventData - event container that has the event data
     * @param headers - map of custom headers
     * @param attributes - map of custom attributes
     * @param components - collection of components to add to the json
     */
    public EventJsonBuilder(EventContainer.EventData eventData, Map headers, Map attributes, Set components) {
        this.eventData = eventData;
        this.headers = headers;
        this.attributes = attributes;
        this.components = components;
        this.correlationUuid = null;
        this.correlationId = 0;
    }

    /**
     * Method that build the json format based on the event container data, using {@link ConfigWriter}.
     * @return string that represents the json format base on the container, or null on failure
     */
    public final String toJson() {
        EventContainer.EventData container = eventData;
        try {
            ConfigWriter packet = new ConfigWriter(headers, attributes, components);
            // The version key goes in before the type check, so debug events also carry it.
            packet.put("version", "7.2170.2");
            // Debug events stop here with only version, debug payload and timeStamp; none of the
            // fields below are written for them.
            if (container.type == EventType.debug) {
                packet.put("debug", container.payload);
                packet.put("timeStamp", container.timeStamp);
                return packet.toString();
            }

            if (container.struggle != null) {
                packet.put("struggle", container.struggle.toJson());
            }

            if (container.userDefinedProperties != null && container.userDefinedProperties.length() > 0) {
                packet.put("userDefinedProperties", container.userDefinedProperties);

            }
            if(container.pluginTypes != null && container.pluginTypes.length() > 0) {
                // The first plugin type is written as pluginType; the full array is added
                // only when it holds more than one entry.
                packet.put("pluginType", container.pluginTypes.get(0));
                if(container.pluginTypes.length() > 1) {
                    packet.put("pluginTypes", container.pluginTypes);
                }
            }

            JSONObject identifiers = new JSONObject();
            identifiers.put("deviceId", container.deviceId);
            packet.put("identifiers", identifiers);

            packet.put("device", container.device);
            if (container.type != null && container.payload != null) {
                // click map events are reported under the user event key
                packet.put(container.type == EventType.clickMap ? "userEvent" : container.type.name, container.payload);
            }

            packet.put("metrics", container.metrics);
            packet.put("timeStamp", container.timeStamp);

            if (container.extraInfo != null) {
                packet.put("extraInfo", container.extraInfo);
            }

            if (container.visibleComponents != null) {
                packet.put("visibleComponents", container.visibleComponents);
            }

            // Zero means unset, so a real correlation id of zero is never written.
            if (correlationId != 0) {
                packet.put("correlationId", correlationId);
            }

            if (correlationUuid != null) {
                packet.put("correlationUUID", correlationUuid);
            }

            if (container.restricted) {
                packet.put("restricted", container.restricted);
            }

            if (container.texts != null) {
                packet.put("texts", container.texts);
            }

            if(container.viewsMaskingProperties != null) {
                packet.put("viewsMaskingProperties", container.viewsMaskingProperties);
            }

            if (container.viewContentCollected){
                packet.put("isViewContentCollected", true);
            }

            // Both a null and an empty segment are left out.
            if(!TextUtils.isEmpty(container.segment)) {
                packet.put("segment", container.segment);
            }

            if (container.debugInfo != null) {
                packet.put("debugInfo", container.debugInfo);
            }

            return packet.toString();

        } catch (Throwable t) {
            EventContainer.logger.log('e', "Json exception %s when build event json format", t.getMessage());
        }
        return null;
    }
}
