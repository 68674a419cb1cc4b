/*
 * Packs a custom event name and its parameters into a ViewState and dispatches it through an
 * EventRouter under the Custom category.
 */
package com.soltefen.mobile.report;

import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.EventRouter;
import com.soltefen.mobile.event.ViewState;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public final class CustomEventReporter {

    public final EventDispatcher eventSink;
    public final String eventName;
    public final Map<String, Object> parameters;

    public CustomEventReporter(String eventName, EventRouter router, HashMap parameters) {
        this.eventSink = router;
        this.eventName = eventName;
        this.parameters = parameters;
    }

    public final void send() {
        // A null name ends the call without dispatching anything.
        if(eventName == null) {
            logger.log('e', "NULL was passed as a event name, action aborted");
            return;
        }
        // A null parameter map is only logged; the event still goes out with a null "parameters"
        // entry.
        if(parameters == null) {
            logger.log('e', "NULL was passed as a parameters, parameters will not be sent!");
        }
        // The event map always carries type 0 and a null extraInfo beside the parameters.
        HashMap map = new HashMap();
        map.put("parameters", parameters);
        map.put("type", 0);
        map.put("extraInfo", null);

        ViewState eventState = new ViewState(eventName, map);
        eventSink.dispatch(EventDispatcher.EventCategory.Custom, eventState);

    }

    public static final Logger logger = LoggerFactory.getLogger(CustomEventReporter.class);

}
