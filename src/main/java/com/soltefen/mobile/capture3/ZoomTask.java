/*
 * Flags a pinch zoom on content that does not handle scaling. accepts takes only ZoomIn and
 * ZoomOut actions and rejects web views, matrix-scaled images and views that are, or sit under, a
 * scale gesture listener. execute writes the ZOOM result, and no state is kept.
 */
package com.soltefen.mobile.capture3;

import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.SequenceEventData;
import com.soltefen.mobile.event2.SequenceEventData.EventKind;
import com.soltefen.mobile.view.ViewUtils;

public final class ZoomTask implements StruggleDetector.StruggleTask {

        @Override
        public final boolean accepts(EventInfo viewEvent) {
            final ActionType actionType = viewEvent.eventSource;
            boolean accept = ActionType.ZoomIn == actionType || ActionType.ZoomOut == actionType;
            if (accept) {
                final View view = viewEvent.view;
                // A null view fails every type test, so a zoom with no view is accepted.
                if (view instanceof WebView) {
                    accept = false;
                } else if (view instanceof ImageView
                        && ImageView.ScaleType.MATRIX == ((ImageView) view).getScaleType()) {
                    accept = false;
                } else {
                    // look for a scale gesture listener on the view and its nearest ancestors
                    View ancestor = view;
                    // Checks the view plus up to three parent groups, stopping at the first
                    // listener or at null; e.g. a listener on the second parent ends the loop
                    // there and accept becomes false.
                    for (int depth = 0; depth < 3 && ancestor != null
                            && !(ancestor instanceof ScaleGestureDetector.OnScaleGestureListener); depth++) {
                        ancestor = ViewUtils.getParentGroup(ancestor);
                    }
                    accept = !(ancestor instanceof ScaleGestureDetector.OnScaleGestureListener);
                }
            }
            StruggleTaskFactory.LOG.log('d', "zoom accept %s", accept);
            return accept;
        }

        @Override
        public final void execute(EventInfo viewEvent) {
            StruggleTaskFactory.LOG.log('d', "ZOOM action %s", EventKind.ZOOM);
            // Result carries ZOOM, a true flag and no count.
            viewEvent.state = new SequenceEventData(EventKind.ZOOM, Boolean.TRUE, null);
        }

        @Override
        public final String toString() {
            return "zoom";
        }
    }
