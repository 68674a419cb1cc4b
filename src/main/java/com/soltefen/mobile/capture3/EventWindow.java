/*
 * Keeps a time window of recent view events in a deque supplied by the caller and decides, through
 * the subclass's checkFrame, whether the window shows the pattern being looked for. Each accepts
 * call first drops events that are older than maxDurationMs relative to the newest one. It then
 * asks checkFrame only if at least minEventCount events remain, and it tracks how long the current
 * run of acceptances is.
 */
package com.soltefen.mobile.capture3;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Iterator;
import java.util.Locale;

public abstract class EventWindow implements StruggleDetector.StruggleTask {

    public static final Logger logger = LoggerFactory.getLogger(StruggleDetector.class);
    /**
     * Treated as ordered by time with the newest last, since pruning measures every event's age
     * from the last element.
     */
    public final Deque<ViewEvent> events;
    // Threshold to pass on touches sequence. Should be positive integer.
    public final int minEventCount;
    public final int maxDurationMs;
    public int acceptCounter;

    public EventWindow(Deque<ViewEvent> events, int frameElementCount, int timeRangeMS) {
        this.events = events;
        this.minEventCount = frameElementCount;
        this.maxDurationMs = timeRangeMS;
        this.acceptCounter = 0;
    }

    @Override
    public boolean accepts(EventInfo eventInfo) {
        removeInvalidEvents();
        boolean isAccepted = false;
        if (events.size() >= minEventCount) {
            isAccepted = checkFrame();
            if (isAccepted) {
                // With minEventCount 3, consecutive acceptances give 3, 4, 5, and any rejection or
                // too short a window resets the counter to 0.
                acceptCounter = (acceptCounter == 0) ?
                        minEventCount : ++acceptCounter;
            } else
                acceptCounter = 0;

            logger.log('d', "isAccepted = %b, acceptCounter = %d", isAccepted, acceptCounter);
        } else {
            acceptCounter = 0;
        }
        return isAccepted;
    }

    public void removeInvalidEvents() {
        if (!events.isEmpty()) {
            long currentTime = events.getLast().timeStamp;
            for (Iterator<ViewEvent> iterator = events.iterator(); iterator.hasNext(); ) {
                ViewEvent element = iterator.next();
                long duration = currentTime - element.timeStamp;
                // The strict comparison keeps an event that is exactly maxDurationMs old: with a
                // limit of 1000 and the newest at 5000, an event at 4000 stays and one at 3999 is
                // removed.
                if (maxDurationMs < duration) {
                    logger.log('d', "removeInvalidEvents - view duration = %d", duration);
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public String toString() {
        return String.format("events=%s ,frame=%d ,timeRange=%d ,acceptCounter=%d",
                events, minEventCount, maxDurationMs, acceptCounter);
    }

    public abstract boolean checkFrame();

    public static final class ViewEvent {

        public final long timeStamp;
        public final Point location;
        /**
         * Held weakly so a queued event does not keep the view alive; getBounds returns null once
         * the view is collected, and the rect it builds is in the parent's coordinates.
         */
        public final WeakReference<View> weakView;

        public ViewEvent(EventInfo eventInfo) {
            this.timeStamp = eventInfo.deadline;
            this.location = eventInfo.position;
            this.weakView = new WeakReference<>(eventInfo.view);
        }

        public Rect getBounds() {
            View v = weakView.get();
            return v != null ? new Rect(v.getLeft(), v.getTop(),
                    v.getRight(), v.getBottom()) : null;
        }

        @Override
        public String toString() {
            return String.format(Locale.getDefault(), "[timeStamp : %d; location : %s; weakView : %s]",
                    timeStamp, location, "");
        }
    }
}
