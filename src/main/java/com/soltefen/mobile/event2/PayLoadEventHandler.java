/*
 * Wraps a captured HTTP request and response exchange in a rawCapture event. It dispatches it as a
 * PayLoad event under the current session id.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.capture2.HttpExchange;
import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;

public final class PayLoadEventHandler implements EventDispatcher.EventHandler
{

    public final UserEventTracker manager;
    public final DeviceIdentity stateProvider;

    /**
     * Creates a new Raw Data event handler
     * @param manager The events transmitter
     * @param identity The state provider
     */
    public PayLoadEventHandler(final UserEventTracker manager, final DeviceIdentity identity) {
        this.manager = manager;
        this.stateProvider = identity;
    }

    @Override
    public final void handleEvent(ViewState viewState) {
        // A missing rawhttp property yields null, which is logged and still dispatched as the
        // result.
        HttpExchange requestResponseInfo = (HttpExchange) viewState.getProperty("rawhttp");
        UserEventTracker.logger.log('d', "On PayLoad event, requestResponseInfo=%s", requestResponseInfo);
        // This constructor takes the session id first and the event type second, the reverse of
        // the ActionType constructor used by other handlers.
        EventInfo eventInfo = new EventInfo(stateProvider.getSessionId(), com.soltefen.mobile.event.EventType.rawCapture);
        eventInfo.result = requestResponseInfo;
        manager.dispatchEvent(EventType.PayLoad, eventInfo, false);
    }
}
