/*
 * Records a text change on a view as a SetText action, adding the focus time when known, and
 * dispatches it as a View event.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;

public final class SetTextEventHandler implements EventDispatcher.EventHandler
{
    public final UserEventTracker manager;
    public final DeviceIdentity stateProvider;

    /**
     * Creates a new SetText event handler
     * @param manager events transmitter
     * @param provider state provider
     */
    public SetTextEventHandler(UserEventTracker manager, DeviceIdentity provider) {
        this.manager = manager;
        this.stateProvider = provider;
    }

    @Override
    public final void handleEvent(ViewState viewState) {
        // Logs the state's owner, not the view that is recorded below.
        UserEventTracker.logger.log('d', "On Event for event %s", viewState.owner);
        EventInfo eventInfo = new EventInfo(ActionType.SetText, stateProvider.getSessionId());
        eventInfo.view = viewState.view;
        // instanceof is false for null or another type, so a missing or non-Long FocusTime leaves
        // duration at its default.
        if (viewState.getProperty("FocusTime") instanceof Long) {
            eventInfo.duration = (Long) viewState.getProperty("FocusTime");
        }
        manager.dispatchEvent(EventType.View, eventInfo, false);
    }

}
