/*
 * Event handler that dispatches a Metrics event for device stats, tagged with the current session
 * id and carrying an empty JSON source as its buffer; the ViewState argument is not read.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.event3.EmptyJsonSource;

public final class DeviceStatsListener implements EventDispatcher.EventHandler {

    public final DeviceIdentity stateProvider;
    public final UserEventTracker controller;

    public DeviceStatsListener(UserEventTracker controller, DeviceIdentity stateProvider) {
        this.controller = controller;
        this.stateProvider = stateProvider;
    }

    @Override
    public void handleEvent(ViewState obj) {
        EventInfo eventInfo = new EventInfo(stateProvider.getSessionId(), com.soltefen.mobile.event.EventType.deviceStats);
        eventInfo.buffer = EmptyJsonSource.INSTANCE;
        // EventWorker is an inner class, so controller.new binds it to this tracker, and
        // processing begins at the processor factory's start chain.
        controller.new EventWorker(EventType.Metrics, eventInfo).process(controller.processorFactory.getStartChain(), true);
    }
}
