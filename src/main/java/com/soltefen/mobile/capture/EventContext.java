/*
 * Pairs a JsonHelper with an EventDispatcher in one immutable holder, storing both references
 * exactly as passed to the constructor.
 */
package com.soltefen.mobile.capture;

import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public final class EventContext {

    public static final Logger logger = LoggerFactory.getLogger(EventContext.class);

    public final JsonHelper context;
    public final EventDispatcher config;

    public EventContext(JsonHelper context, EventDispatcher config) {
        this.context = context;
        this.config = config;
    }
}
