/*
 * Converts a hybrid DOM event into a domEvent record and dispatches it as a Web event. When the
 * DOM record is present, it supplies the action, the region and the position.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.capture.DomEventRecord;
import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;

public final class HybridDomEventHandler implements EventDispatcher.EventHandler
{
    public final UserEventTracker manager;
    public final DeviceIdentity stateProvider;

    /**
     * Creates a new hybrid DOM event handler
     * @param manager events transmitter
     * @param provider state provider
     */
    public HybridDomEventHandler(UserEventTracker manager, DeviceIdentity provider) {
        this.manager = manager;
        this.stateProvider = provider;
    }

    @Override
    public final void handleEvent(ViewState viewState) {
        UserEventTracker.logger.log('d', "On hybrid dom event");
        DomEventRecord dom = (DomEventRecord) viewState.getProperty("dom");
        // A missing dom property falls back to the NonNative action and leaves region and position
        // unset.
        ActionType actionType = dom != null ? dom.action : ActionType.NonNative;
        EventInfo eventInfo = new EventInfo(actionType, stateProvider.getSessionId());
        eventInfo.eventType = com.soltefen.mobile.event.EventType.domEvent;
        if (dom != null) {
            eventInfo.region = dom;
            eventInfo.position = dom.location;
        }
        // The view is attached whether or not a DOM record was found.
        eventInfo.view = viewState.view;
        manager.dispatchEvent(EventType.Web, eventInfo, false);
    }
}
