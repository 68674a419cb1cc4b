package com.soltefen.mobile;

import android.graphics.Point;

import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.JsonUtils;

import org.json.JSONObject;

/**
 * The payload describing the view a touch event hit: the action, where it happened and the view.
 */
public final class ViewDescription implements JsonConvertible {

    public final JSONObject json;

    public ViewDescription(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject toJson() {
        return json;
    }

    public static final class Builder {
        public final JSONObject json = new JSONObject();
        private final JSONObject view = new JSONObject();

        public void setLocation(String location) {
            JsonUtils.put("location", json, location);
        }

        public void setGestureType(String gestureType) {
            JsonUtils.put("gestureType", json, gestureType);
        }

        public void setPoint(Point point) {
            JsonUtils.put("point", json, JsonUtils.toJson(point));
        }

        public void setViewType(String viewType) {
            JsonUtils.put("viewType", view, viewType);
        }

        public JSONObject getViewObject() {
            return view;
        }

        public ViewDescription build() {
            JsonUtils.put("view", json, view);
            return new ViewDescription(json);
        }
    }
}
