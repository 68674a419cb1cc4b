package com.soltefen.mobile.event2;

import com.soltefen.mobile.event.EventDispatcher;
import com.soltefen.mobile.event.ViewState;

/**
 * {@link EventDispatcher} A class that reports the start screen name for the current Activity.
 */

public final class StartScreenNameHandler implements EventDispatcher.EventHandler
{
    public final UserEventTracker manager;

    /**
     * Creates a new StartScreen name event handler
     * @param manager events transmitter
     */
    public StartScreenNameHandler(UserEventTracker manager) {
        this.manager = manager;
    }

    @Override
    public final void handleEvent(ViewState viewState) {
        // The timestamp is taken when the handler runs, not when the screen actually started. The
        // activity is read from the app state at that moment.
        manager.dispatchActivityEvent(viewState.view, manager.appState.getTopActivity(),
                System.currentTimeMillis(), true, EventType.StartScreenName);
    }
}
