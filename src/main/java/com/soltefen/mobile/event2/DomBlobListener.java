/*
 * Event handler for dom blob events: it logs the event, builds a user event for the current
 * session marked with the Tap action source, and dispatches it to the tracker as a View event.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.capture.RequestPayload;
import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;

public final class DomBlobListener implements EventDispatcher.EventHandler {
    public final UserEventTracker controller;
    public final DeviceIdentity appState;


    public DomBlobListener(UserEventTracker controller, DeviceIdentity appState) {
        this.controller = controller;
        this.appState = appState;
    }


    @Override
    public void handleEvent(ViewState viewState) {
        Logger logger = UserEventTracker.logger;
        char trace = 'd';
        String message = "On dom blob event";
        
        
        logger.log(trace, message);
        
        String sessionId = appState.getSessionId();
        RequestPayload requestPayload = (RequestPayload) viewState.getProperty("dom");
        EventInfo eventInfo = new EventInfo(sessionId, com.soltefen.mobile.event.EventType.userEvent);
        eventInfo.eventSource = ActionType.Tap;
        // The last argument is whatever controller.isRegularWindow() returns at dispatch time,
        // unlike the background listener's fixed false.
        controller.dispatchEvent(EventType.View, eventInfo, controller.isRegularWindow());
    }
}
