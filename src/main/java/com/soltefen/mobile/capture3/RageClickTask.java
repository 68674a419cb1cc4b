/*
 * Detects rage clicks, meaning repeated taps or long presses on about the same spot, on top of
 * EventWindow and the touch deque the factory hands in. accepts filters by view and action before
 * deferring to EventWindow. removeInvalidEvents prunes events whose views are gone or hidden.
 * checkFrame requires every queued event to lie inside the tail event's bounds grown by the
 * configured percent.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.SequenceEventData;
import com.soltefen.mobile.event2.SequenceEventData.EventKind;

import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RageClickTask extends EventWindow {

    /**
     * Only the RAGE_CLICK entry is read here, for its percent.
     */
    public final Map<EventKind, StruggleSettings.StruggleConfig> rageClickThresholds;

    public RageClickTask(Deque<ViewEvent> events, int minEventsCount,
                  int frameTimeMilliseconds, HashMap<EventKind, StruggleSettings.StruggleConfig> struggleConfigs) {
        super(events, minEventsCount, frameTimeMilliseconds);
        rageClickThresholds = struggleConfigs;
    }

    @Override
    public final boolean accepts(EventInfo viewEvent) {
        boolean accept = false;
        final View view = viewEvent.view;
        // WebViews and events without a view are never accepted, and EventWindow's check runs only
        // for taps and long presses.
        if (view != null && !(view instanceof WebView)) {
            final ActionType actionType = viewEvent.eventSource;
            accept = ActionType.Tap == actionType || ActionType.LongPress == actionType;
            if (!accept) {
                return false;
            }
            accept = super.accepts(viewEvent);
        }
        return accept;
    }

    @Override
    public final void execute(EventInfo viewEvent) {
        // The flag is true only when the count equals minEventCount exactly, and the count itself
        // is passed along.
        viewEvent.state = new SequenceEventData(EventKind.RAGE_CLICK,
                acceptCounter == minEventCount, acceptCounter);
    }

    @Override
    public final void removeInvalidEvents() {
        super.removeInvalidEvents();
        final Deque<ViewEvent> events = this.events;
        if (!events.isEmpty()) {
            final Iterator<ViewEvent> iterator = events.iterator();
            while (iterator.hasNext()) {
                final ViewEvent viewEvent = iterator.next();
                final View v = viewEvent.weakView.get();
                // Drops events whose view was garbage collected or is INVISIBLE or GONE, removing
                // through the iterator so the deque can change during the walk.
                if (v == null || v.getVisibility() != View.VISIBLE) {
                    StruggleTaskFactory.LOG.log('d', "removeInvalidEvents - view not visible ");
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public final boolean checkFrame() {
        final Deque<ViewEvent> events = this.events;
        // Needs a non-empty deque, since getLast throws NoSuchElementException otherwise.
        Rect lastFrame = events.getLast().getBounds();
        final StruggleSettings.StruggleConfig rageClickConfig = rageClickThresholds.get(EventKind.RAGE_CLICK);
        // Negative insets grow the rect: width 200 and percent 10 give 0.1, so it widens by 20
        // pixels per side to 240, with the int cast dropping fractions.
        final double thresholdPercent = 0.01 * rageClickConfig.percent;
        lastFrame.inset(-1 * (int) (lastFrame.width() * thresholdPercent),
                -1 * (int) (lastFrame.height() * thresholdPercent));

        for (final ViewEvent viewEvent : events) {
            // we are checking the event frames
            if (!lastFrame.contains(viewEvent.getBounds()))
                return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "rageClick" + super.toString();
    }
}
