package com.soltefen.mobile.event2;

import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;

/**
 * {@link EventDispatcher} A class used to prepare the information of the dialog actions,
 * sent as {@link ActionType#Alert} actions.
 */
public final class DialogEventHandler implements EventDispatcher.EventHandler
{

    public final UserEventTracker manager;
    public final DeviceIdentity stateProvider;

    /**
     * Creates a new Dialog event handler
     * @param manager transmitter
     * @param provider state provider
     */
    public DialogEventHandler(UserEventTracker manager, DeviceIdentity provider) {
        this.manager = manager;
        this.stateProvider = provider;
    }


    @Override
    public final void handleEvent(ViewState viewState) {
        // Only the dialog view is reported, as the anchor view; the regular view field stays
        // unset.
        UserEventTracker.logger.log('d', "onDialog event triggered post delay ");
        EventInfo eventInfo = new EventInfo(ActionType.Alert, stateProvider.getSessionId());
        eventInfo.anchorView = viewState.view;
        // Sent under the Dialog event type, so it is grouped apart from ordinary view actions.
        manager.dispatchEvent(EventType.Dialog, eventInfo, false);
    }

}
