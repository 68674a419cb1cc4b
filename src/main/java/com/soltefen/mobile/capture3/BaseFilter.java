package com.soltefen.mobile.capture3;

import com.soltefen.mobile.ViewDescription;
import com.soltefen.mobile.D.ViewInfo;
import com.soltefen.mobile.event2.EventInfo;
import com.soltefen.mobile.event2.EventType;
import com.soltefen.mobile.util.JsonUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A processor that describes the view an event targets; the view's text goes into the description
 * only while includeText is set.
 */
public abstract class BaseFilter extends BaseProcessor {

    public final AtomicBoolean includeText;

    public BaseFilter(AtomicBoolean includeText) {
        this.includeText = includeText;
    }

    /**
     * Null when the event has no resolved view.
     */
    public final ViewDescription buildViewDescription(EventInfo info, EventType eventType) {
        final ViewInfo frame = info.frame;
        if (frame == null) {
            return null;
        }
        ViewDescription.Builder builder = new ViewDescription.Builder();
        JsonUtils.put("action", builder.json, info.eventSource != null ? info.eventSource.description : eventType.name());
        builder.setLocation(info.locationName);
        if (info.position != null) {
            builder.setPoint(info.position);
        }
        builder.setViewType(frame.viewClass != null ? frame.viewClass.getSimpleName() : "View");
        JsonUtils.put("id", builder.getViewObject(), frame.id);
        JsonUtils.put("selector", builder.getViewObject(), frame.selector);
        JsonUtils.put("accLabel", builder.getViewObject(), frame.desc);
        if (includeText.get()) {
            JsonUtils.put("text", builder.getViewObject(), frame.displayText);
        }
        return builder.build();
    }
}
