/*
 * Event handler that, on an app background notification, logs it and dispatches an AppBackground
 * event to the tracker. The incoming ViewState is ignored, and only the current session id from
 * the device identity is used.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.Logger;

public final class AppBackgroundListener implements EventDispatcher.EventHandler {

    public final UserEventTracker controller;
    public final DeviceIdentity appState;

    public AppBackgroundListener(UserEventTracker controller, DeviceIdentity appState) {
        this.controller = controller;
        this.appState = appState;
    }

    @Override
    public void handleEvent(ViewState obj) {
        Logger logger = UserEventTracker.logger;
        char trace = 'd';
        String message = "On AppBackground event";
        
        
        logger.log(trace, message);
        
        
        EventInfo eventInfo = new EventInfo(ActionType.Background, appState.getSessionId());
        // A fixed false is passed as the last argument, where the dom blob listener passes
        // controller.isRegularWindow().
        controller.dispatchEvent(EventType.AppBackground, eventInfo, false );
    }
}
