/*
 * Reports a page unload. It collects the page metrics and the per-fragment metrics from the view
 * state and dispatches them, with the activity class, as a PageUnload event.
 */
package com.soltefen.mobile.event2;

import com.soltefen.mobile.PageMetrics;
import com.soltefen.mobile.deviceid.DeviceIdentity;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;

import java.util.Map;

public final class PageUnloadEventHandler implements EventDispatcher.EventHandler
{

    public final UserEventTracker manager;
    public final DeviceIdentity stateProvider;

    /**
     * Creates a new Page Unload event handler
     *
     * @param manager Events transmitter
     * @param identity State provider
     */
    public PageUnloadEventHandler(final UserEventTracker manager, final DeviceIdentity identity) {
        this.manager = manager;
        this.stateProvider = identity;
    }


    @Override
    public final void handleEvent(ViewState viewState) {
        UserEventTracker.logger.log('d', "On PageUnload event");
        Object metricsObj = viewState.getProperty("PageUnloadMetrics");
        // Absent metrics give null; a present value that is not PageMetrics throws
        // ClassCastException.
        PageMetrics metrics = metricsObj != null ? (PageMetrics) metricsObj : null;
        Object fragmentMetricsObject = viewState.getProperty("PageUnloadFragmentsMetrics");
        // A non-Map value is tolerated here and becomes null, so it does not fail the cast the way
        // the page metrics would.
        Map<String, PageMetrics> fragmentMetrics = fragmentMetricsObject instanceof Map ?
                (Map<String, PageMetrics>) fragmentMetricsObject : null;
        EventInfo eventInfo = new EventInfo(ActionType.PageUnload, stateProvider.getSessionId());
        eventInfo.targetClass = viewState.activityClass;
        eventInfo.target = metrics;
        eventInfo.targets = fragmentMetrics;
        manager.dispatchEvent(EventType.PageUnload, eventInfo, false);
    }
}
