package com.soltefen.mobile.event2;

import java.util.Collection;

import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ReportType;
import com.soltefen.mobile.event.ViewState;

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
        // Unboxing throws if "timestamp" or "id" is missing, so debug events must carry both.
        long timestamp = (Long) viewState.getProperty("timestamp");
        int agentEventsCount = (Integer) viewState.getProperty("id");
        Collection<String> lastIssuedEvents = (Collection<String>) viewState.getProperty("prev");
        String sessionId = stateProvider.getSessionId();
        EventInfo eventInfo = new EventInfo(0);
        // defaults of a user event, then overridden with the debug values
        eventInfo.eventIndex = -1;
        eventInfo.anrSequenceCount = -1;
        eventInfo.handled = false;
        eventInfo.agentLastTimestamp = -1L;
        eventInfo.reportType = ReportType.userEvent;
        eventInfo.sessionId = sessionId;
        eventInfo.agentLastTimestamp = timestamp;
        // The "id" property holds the agent's event count, not an identifier of this event.
        eventInfo.agentEventCount = agentEventsCount;
        eventInfo.debugMessage = message;
        eventInfo.serverError = errorMessage;
        eventInfo.agentLastIssuedEvents = lastIssuedEvents;
        eventInfo.reportType = ReportType.debug;
        manager.sendEvent(EventType.Debug, eventInfo, false);
    }
}
