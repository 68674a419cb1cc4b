package com.soltefen.mobile;

import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.JsonUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * The payload of a custom event: its name and its checked parameters.
 */
public final class CustomEventPayload implements JsonConvertible {

    public final int index;
    public final String name;
    public final Map<String, Object> parameters;

    public CustomEventPayload(int index, String name, Map<String, Object> parameters) {
        this.index = index;
        this.name = name;
        this.parameters = parameters;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put("index", json, index);
        JsonUtils.put("name", json, name);
        if (parameters != null) {
            JsonUtils.put("parameters", json, JSONObject.wrap(parameters));
        }
        return json;
    }
}
