package com.soltefen.mobile.agent;

import com.soltefen.mobile.event2.SessionState;

import java.util.ArrayList;
import java.util.List;

/**
 * A request handled by a {@link RequestHandler}.
 */
public final class ServiceRequest<D extends SessionState> {
    /**
     * Static and shared by every request instance.
     */
    public static List<? extends SessionState> sharedItems;
    /**
     * The action of this request.
     */
    public final int action;
    /**
     * Items to send.
     */
    public final List<D> items;


    /**
     * Creates a new {@link ServiceRequest} of action 2 without items.
     */
    public ServiceRequest() {
        action = 2;
        items = null;
    }

    /**
     * Creates a new {@link ServiceRequest}.
     *
     * @param action The action of this request.
     * @param items  The items of this request.
     */
    public ServiceRequest(int action, ArrayList items) {
        this.action = action;
        this.items = items;
    }
}
