/*
 * Routes each dispatched view state to the single handler registered for its category, first
 * stamping that category as the state's owner. Starting a session removes every registration, so
 * handlers must register again in each session.
 */
package com.soltefen.mobile.event;

import com.soltefen.mobile.masking.SessionListener;
import com.soltefen.mobile.permission.ValueResolver;

import java.util.HashMap;

public final class EventRouter implements EventDispatcher, SessionListener {

    public final HashMap listeners = new HashMap();

    @Override 
    public final void onSessionStart() {
        listeners.clear();
    }

    @Override 
    public final void register(EventDispatcher.EventCategory category, EventDispatcher.EventHandler eventListener) {
        // A later registration for the same category replaces the earlier handler.
        listeners.put(category, eventListener);
    }

    @Override 
    public final void dispatch(EventDispatcher.EventCategory category, ViewState viewState) {
        EventDispatcher.EventHandler eventListener = (EventDispatcher.EventHandler) listeners.get(category);
        // The owner is set even when no handler is registered.
        viewState.owner = category;
        if (eventListener != null) {
            eventListener.handleEvent(viewState);
        }
    }

    @Override 
    public final void onSessionEnd() { }

    @Override 
    public final void onSessionUpdate(ValueResolver valueResolver) { }
}
