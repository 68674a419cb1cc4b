package com.soltefen.mobile.capture3;

import android.text.TextUtils;

import com.soltefen.mobile.D.ViewInfo;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventStore;
import com.soltefen.mobile.event2.EventType;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies event attributes into the store under per-ordinal keys, and later reads the closest
 * stored map back onto the frame as mobileLayer.
 */
public final class EventReportProcessor extends BaseProcessor {

    public final EventStore eventSink;

    public EventReportProcessor(EventStore sink) {
        eventSink = sink;
    }

    /**
     * Builds a fresh map on each call, so each addMap call gets its own copy. Empty or null view
     * strings are left out rather than stored as blanks.
     */
    public static HashMap<String,Object> buildAttributes(final EventInfo frame) {
        final HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("action", frame.eventSource.description);
        attributes.put("applicationPage", frame.mode.getScreenName());

        final ViewInfo viewInfo = frame.frame;
        if (viewInfo != null) {
            if (!TextUtils.isEmpty(viewInfo.id))
                attributes.put("componentId", viewInfo.id);
            if (!TextUtils.isEmpty(viewInfo.displayText))
                attributes.put("visualName", viewInfo.displayText);
            if (!TextUtils.isEmpty(viewInfo.selector))
                attributes.put("selector", viewInfo.selector);
        }
        return attributes;
    }

    @Override
    public final HandleResult process(final EventInfo frame, final EventType eventType) {
        // case labels are EventType ordinals
        switch (eventType.ordinal()) {
            // These ordinals store the attributes under custom, crashReport and rawCapture, with
            // the frame deadline as the lookup point.
            case 1:
            case 2:
            case 5:
            case 8:
            case 14: {
                eventSink.addMap(com.soltefen.mobile.event.EventType.custom, buildAttributes(frame), frame.deadline);
                eventSink.addMap(com.soltefen.mobile.event.EventType.crashReport, buildAttributes(frame), frame.deadline);
                eventSink.addMap(com.soltefen.mobile.event.EventType.rawCapture, buildAttributes(frame), frame.deadline);
                break;
            }
            // These ordinals skip the custom key and store only crashReport and rawCapture.
            case 0:
            case 4:
            case 6: {
                eventSink.addMap(com.soltefen.mobile.event.EventType.crashReport, buildAttributes(frame), frame.deadline);
                eventSink.addMap(com.soltefen.mobile.event.EventType.rawCapture, buildAttributes(frame), frame.deadline);
                break;
            }


            // The mobileLayer is set only when a map exists near the deadline; otherwise the frame
            // is left unchanged.
            case 12: {
                final Map<String,Object> attrs = eventSink.findClosestMap(com.soltefen.mobile.event.EventType.rawCapture, frame.deadline);
                if (attrs != null) {
                    frame.layer = new com.airbnb.lottie.model.content.a(attrs);
                }
                break;
            }
            // The custom map is used only as a fallback and never overwrites a mobileLayer that is
            // already set.
            case 10: {
                if (frame.layer == null) {
                    final Map<String,Object> attrs = eventSink.findClosestMap(com.soltefen.mobile.event.EventType.custom, frame.deadline);
                    if (attrs != null) {
                        frame.layer = new com.airbnb.lottie.model.content.a(attrs);
                    }
                }
                break;
            }
            case 9: {
                // Get attributes from the closest crashReport map
                final Map<String,Object> attrs = eventSink.findClosestMap(com.soltefen.mobile.event.EventType.crashReport, frame.deadline);
                if (attrs != null) {
                    frame.layer = new com.airbnb.lottie.model.content.a(attrs);
                }
                break;
            }
            default: {
                break;
            }
        }
        // Every ordinal, including ones with no case, returns Processed.
        return HandleResult.Processed;
    }

}
