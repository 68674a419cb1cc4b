/*
 * Flags too many tilts by counting events in the tilt deque through EventWindow; checkFrame always
 * passes, so no position test is added to what EventWindow checks.
 */
package com.soltefen.mobile.capture3;

import java.util.Deque;

import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.SequenceEventData;
import com.soltefen.mobile.event2.SequenceEventData.EventKind;

public final class TooManyTiltsTask extends EventWindow {

    public TooManyTiltsTask(Deque<ViewEvent> events, int minEventsCount, int timeFrameMilliseconds) {
        super(events, minEventsCount, timeFrameMilliseconds);
    }

    @Override
    public final void execute(EventInfo viewEvent) {
        StruggleTaskFactory.LOG.log('d', "Tilt action %s", EventKind.TOO_MANY_TILTS);
        // As with rage clicks, the flag is true only when the count equals minEventCount exactly.
        viewEvent.state = new SequenceEventData(EventKind.TOO_MANY_TILTS,
                acceptCounter == minEventCount, acceptCounter);
    }

    @Override
    public final boolean checkFrame() {
        return true;
    }

    @Override
    public final String toString() {
        return "tooManyTilts" + StruggleTaskFactory.class.getSimpleName();
    }
}
