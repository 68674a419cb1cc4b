/*
 * Fills info.buffer with a ViewDescription of the event. Screen, web, key and tilt events get
 * their action, location and region recorded, while touch and view events go through
 * buildViewDescription. A touch that yields no description falls back to a generic one built from
 * the gesture itself. A touch or view event still lacking a description returns Discard with a
 * warning; every other event returns Processed.
 */
package com.soltefen.mobile.capture3;

import com.soltefen.mobile.GestureDetails;
import com.soltefen.mobile.GestureSample;
import com.soltefen.mobile.ViewDescription;
import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.D.ViewInfo;
import com.soltefen.mobile.util.JsonUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TouchDescriptionProcessor extends BaseFilter {
    public static final Logger LOG = LoggerFactory.getLogger(TouchDescriptionProcessor.class);

    public TouchDescriptionProcessor() {
        super(new AtomicBoolean());
    }

    @Override
    public final BaseProcessor.HandleResult process(EventInfo info, EventType mode) {
        if (EventType.Activity == mode || EventType.Fragment == mode || EventType.Web == mode
                || EventType.Key == mode || EventType.Tilt == mode) {
            // a screen, web page, key or tilt event: its action, the screen's name and the page element
            ViewDescription.Builder screen = new ViewDescription.Builder();
            // Uses the event type's name when no action source is known.
            JsonUtils.put("action", screen.json, info.eventSource != null ? info.eventSource.description : mode.name());
            screen.setLocation(info.locationName);
            if (info.region != null) {
                screen.setViewType(info.region.className);
                JsonUtils.put("id", screen.getViewObject(), info.region.identifier);
            }
            info.buffer = screen.build();
        }
        // Only touch and view events continue past here; all others keep the description set
        // above, if any.
        if (EventType.Touch != mode && EventType.View != mode) {
            return BaseProcessor.HandleResult.Processed;
        }
        ViewDescription viewDescription = buildViewDescription(info, mode);
        if (viewDescription == null && EventType.Touch == mode) {
            // Fall back to a generic view description built from the touch itself
            GestureSample samples = info.requestInfo;
            ViewInfo frame = info.frame;
            String accLabel = frame != null ? frame.desc : null;
            ActionType eventSource = info.eventSource;
            String locationName = info.locationName;
            ViewDescription.Builder builder = new ViewDescription.Builder();
            String action = eventSource != null ? eventSource.description : null;
            JsonUtils.put("action", builder.json, action);
            builder.setLocation(locationName);
            // Assumes touch events carry GestureCoordinates with at least one point; only the
            // first point is recorded, with view type "View".
            GestureDetails.GestureCoordinates touch = (GestureDetails.GestureCoordinates) samples;
            builder.setGestureType(action);
            JsonUtils.put("accLabel", builder.getViewObject(), accLabel);
            builder.setPoint(touch.points[0]);
            builder.setViewType("View");
            viewDescription = builder.build();
        }

        if (viewDescription == null) {
            // Reached when neither buildViewDescription nor the touch fallback produced a
            // description.
            LOG.log('w', "Could not build a ViewDescription for " + info.frame);
            return BaseProcessor.HandleResult.Discard;
        } else {
            info.buffer = viewDescription;
            return BaseProcessor.HandleResult.Processed;
        }
    }
}
