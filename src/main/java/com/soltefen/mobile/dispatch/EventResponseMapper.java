/*
 * Base dispatch handler that hands a request's items to the subclass's mapEvents; handle is final,
 * so subclasses change only the mapping and set dispatcher themselves.
 */
package com.soltefen.mobile.dispatch;

import com.soltefen.mobile.agent.BatchSource;
import com.soltefen.mobile.agent.ServiceRequest;
import com.soltefen.mobile.event2.SessionState;

import java.util.List;

public abstract class EventResponseMapper<D extends SessionState> implements DispatchHandler<D> {

    public BatchSource dispatcher;

    @Override
    public final DispatchResult handle(ServiceRequest<D> request) {
        return mapEvents(request.items);
    }

    public abstract DispatchResult mapEvents(List<D> events);

}
