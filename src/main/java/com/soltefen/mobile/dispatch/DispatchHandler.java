package com.soltefen.mobile.dispatch;

import com.soltefen.mobile.agent.ServiceRequest;
import com.soltefen.mobile.event2.SessionState;

/**
 * Handles one {@link ServiceRequest} and reports how far it got.
 */
public interface DispatchHandler<D extends SessionState> {

    DispatchResult handle(ServiceRequest<D> request);
}
