/*
 * Builds a custom event from a view state's parameters, type code and extra info. It then sends
 * the event through the tracker's processing chain with the flag set to true.
 */
package com.soltefen.mobile.event2;

import java.util.Map;

import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;

public final class CustomEventHandler implements EventDispatcher.EventHandler
{

    public final UserEventTracker manager;
    public final DeviceIdentity stateProvider;

    /**
     * Creates a new Custom event handler
     *
     * @param manager Events transmitter
     * @param identity State provider
     */
    public CustomEventHandler(final UserEventTracker manager, final DeviceIdentity identity) {
        this.manager = manager;
        this.stateProvider = identity;
    }

    @Override
    public final void handleEvent(ViewState viewState) {
        Map<String, String> eventParams = (Map<String, String>) viewState.getProperty("parameters");
        // Read from the raw properties map, so a missing or non-Integer type leaves the depth at
        // 0.
        Object value = viewState.properties.get("type");
        int type = 0;
        if (value instanceof Integer) {
            type = ((Integer) value);
        }
        Map<String, String> extras = (Map<String, String>) viewState.getProperty("extraInfo");
        EventInfo eventInfo = new EventInfo(stateProvider.getSessionId(), com.soltefen.mobile.event.EventType.custom);
        eventInfo.title = viewState.type;
        eventInfo.depth = type;
        eventInfo.extras = (Map) eventParams;
        // Extra info is wrapped only when present; otherwise layer keeps its default.
        if (extras != null) {
            eventInfo.layer = new com.airbnb.lottie.model.content.a(extras);
        }
        // Always passes true, and goes through an EventWorker rather than dispatchEvent.
        manager.new EventWorker(EventType.Custom, eventInfo).process(manager.processorFactory.getStartChain(), true);
    }
}
