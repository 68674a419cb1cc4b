/*
 * Flags a tap or long press on a button-like view as a dead click when nothing nearby handles
 * clicks. accepts checks the action, the view type and the click listeners on the view and its
 * nearest parent groups. execute only writes the DEAD_CLICK result onto the event without
 * rechecking, and no state is kept between events.
 */
package com.soltefen.mobile.capture3;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.SequenceEventData;
import com.soltefen.mobile.event2.SequenceEventData.EventKind;
import com.soltefen.mobile.view.ViewUtils;

public final class DeadClickTask implements StruggleDetector.StruggleTask {

        /**
         * How many parent groups accepts climbs; a click listener on any of them clears the flag.
         */
        private static final int CLICK_LISTENER_MAX_SEARCH_DEPTH = 5;

        /**
         * Silences the lint API-level warning for hasOnClickListeners.
         */
        @SuppressLint("NewApi")
        @Override
        public final boolean accepts(EventInfo viewEvent) {
            boolean shouldHaveClickListener = false;
            boolean accept = false;
            final ActionType actionType = viewEvent.eventSource;
            if (ActionType.Tap == actionType || ActionType.LongPress == actionType) {
                final View v = viewEvent.view;
                if (v != null) {
                    // CompoundButton subclasses such as check boxes and switches change state on
                    // click by themselves, so they are excluded; RadioGroup, ImageButton and views
                    // matched by ViewUtils.hasTypeCode with code 6 count as needing a listener.
                    shouldHaveClickListener = (v instanceof Button && !(v instanceof CompoundButton)
                            || (v instanceof RadioGroup) || (v instanceof ImageButton)
                            || ViewUtils.hasTypeCode(6, v));

                    StruggleTaskFactory.LOG.log('d', "shouldHaveClickListener %s", shouldHaveClickListener);
                    if (shouldHaveClickListener && !viewEvent.view.hasOnClickListeners()) {
                        accept = true;
                        View parentView = viewEvent.view;
                        // Climbs at most five parent groups and stops early when getParentGroup
                        // returns null; e.g. a listener on the third parent turns accept back to
                        // false.
                        for (int depth = 0; depth < CLICK_LISTENER_MAX_SEARCH_DEPTH; depth++) {
                            parentView = ViewUtils.getParentGroup(parentView);
                            if (parentView != null) {
                                // only accept case: click listeners not exists and no parent registered as such
                                if (parentView.hasOnClickListeners()) {
                                    accept = false;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
            StruggleTaskFactory.LOG.log('d', "DeadClick accept %s", accept);
            return accept;
        }

        @Override
        public final void execute(EventInfo viewEvent) {
            StruggleTaskFactory.LOG.log('d', "DeadClick action %s", EventKind.DEAD_CLICK);
            // Result carries DEAD_CLICK, a true flag and no count.
            viewEvent.state = new SequenceEventData(EventKind.DEAD_CLICK, Boolean.TRUE, null);
        }

        @Override
        public final String toString() {
            return "deadClick";
        }
    }
