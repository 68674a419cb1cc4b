/*
 * Routes each ServiceRequest to a DispatchHandler chosen by the request's integer action code.
 * create builds the table once: actions 0 and 5 share one handler context with secure set to
 * false, and action 1 gets a context with secure set to true, all sending through the same
 * ReportUploader. handle looks up the request's action and delegates to that handler, or returns a
 * failed DispatchResult when the action has no entry.
 */
package com.soltefen.mobile.agent;

import android.content.Context;

import com.soltefen.mobile.dispatch.DispatchEventsRequest;
import com.soltefen.mobile.dispatch.DispatchHandler;
import com.soltefen.mobile.dispatch.DispatchResult;
import com.soltefen.mobile.event2.EventContext;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the {@link DispatchHandler} registered for the action of a {@link ServiceRequest}.
 */
public final class RequestHandlerRegistry implements RequestHandler {

    public static final Logger logger = LoggerFactory.getLogger(RequestHandlerRegistry.class);
    public final Map<Integer, DispatchHandler> handlers;

    /**
     * Stores the given map as is, without copying it, so later changes to that map change the
     * routing.
     */
    public RequestHandlerRegistry(HashMap handlers) {
        this.handlers = handlers;
    }

    public static RequestHandlerRegistry create(Context context, ReportUploader reporter) {
        HashMap<Integer, DispatchHandler> handlers = new HashMap<>();
        logger.log('d', "populate request handlers map");
        // One context object serves both actions 0 and 5; only action 1 is built with secure set
        // to true.
        HandlerContext encryptionNotPermitted = new HandlerContext(context, false);
        handlers.put(0, new DispatchEventsRequest<>(reporter, encryptionNotPermitted));
        handlers.put(5, new DispatchEventsRequest<>(reporter, encryptionNotPermitted));
        HandlerContext permitEncryption = new HandlerContext(context, true);
        handlers.put(1, new DispatchEventsRequest<>(reporter, permitEncryption));
        return new RequestHandlerRegistry(handlers);
    }

    @Override
    public DispatchResult handle(ServiceRequest request) {
        DispatchResult response = null;
        // The int action is boxed for the lookup; for example, a request made with the no-argument
        // ServiceRequest constructor has action 2, finds no entry among keys 0, 1 and 5, and so
        // gets DispatchResult(false).
        DispatchHandler handler = handlers.get(request.action);
        if (handler != null) {
            response = handler.handle(request);
        } else {
            logger.log('w', "No handler for request handler %s", request.action);
            response = new DispatchResult(false);
        }
        return response;
    }

    public static final class HandlerContext implements DispatchEventsRequest.DispatchConfig<EventContext> {

        public final Context context;
        public final boolean secure;

        public HandlerContext(Context context, boolean secure) {
            this.context = context;
            this.secure = secure;
        }
    }
}
