/*
 * Packs an agent debug report into a debug event and dispatches it through the tracker. The report
 * holds a message, a server error, a timestamp, an event count and the last issued events. The
 * event's buffer carries those attributes as JSON.
 */
package com.soltefen.mobile.event2;

import java.util.Collection;

import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.masking.ValueHolder;

import org.json.JSONObject;

public final class DebugEventHandler implements EventDispatcher.EventHandler
{

    public final UserEventTracker manager;
    public final DeviceIdentity stateProvider;

    /**
     * Creates a new Debug event handler
     *
     * @param manager Events transmitter
     * @param identity State provider
     */
    public DebugEventHandler(final UserEventTracker manager, final DeviceIdentity identity) {
        this.manager = manager;
        this.stateProvider = identity;
    }


    @Override
    public final void handleEvent(ViewState viewState) {
        UserEventTracker.logger.log('d', "On Debug event");
        String message = (String) viewState.getProperty("message");
        String errorMessage = (String) viewState.getProperty("errorMessage");
        // timestamp and id are unboxed, so if either property is missing a NullPointerException is
        // thrown.
        long timestamp = (Long) viewState.getProperty("timestamp");
        int agentEventsCount = (Integer) viewState.getProperty("id");
        Collection<String> lastIssuedEvents = (Collection<String>) viewState.getProperty("prev");
        String sessionId = stateProvider.getSessionId();
        EventInfo eventInfo = new EventInfo();
        // defaults of a user event, then overridden with the debug values
        eventInfo.lastIndex = -1;
        eventInfo.paused = false;
        eventInfo.deadline = -1L;
        eventInfo.eventType = com.soltefen.mobile.event.EventType.userEvent;
        eventInfo.label = sessionId;
        // Replaces the -1 deadline default with the report's timestamp.
        eventInfo.deadline = timestamp;
        eventInfo.addAttribute("agentEventCount", agentEventsCount);
        eventInfo.addAttribute("debugMessage", message);
        eventInfo.addAttribute("serverError", errorMessage);
        eventInfo.addAttribute("agentLastIssuedEvents", lastIssuedEvents);
        eventInfo.eventType = com.soltefen.mobile.event.EventType.debug;
        // a debug event is sent as its "debug" payload alone
        ValueHolder record = new ValueHolder();
        // The JSON is built only after all four attributes are added. org.json copies the map, so
        // attributes added to eventInfo later would not reach the payload.
        record.value = new JSONObject(eventInfo.attributes);
        eventInfo.buffer = record;
        // Goes through dispatchEvent rather than an EventWorker chain, as the page, payload and
        // DOM handlers here also do.
        manager.dispatchEvent(EventType.Debug, eventInfo, false);
    }
}
