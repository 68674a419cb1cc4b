package com.soltefen.mobile.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A JSON object whose values can be replaced after it was built.
 */
public class MutableJsonObject extends JSONObject {

    /** a copy of the given keys of the source */
    public static MutableJsonObject copyOf(JSONObject source, List<String> keys) throws JSONException {
        MutableJsonObject copy = new MutableJsonObject();
        if (source != null) {
            for (String key : keys) {
                if (source.has(key)) {
                    copy.put(key, source.get(key));
                }
            }
        }
        return copy;
    }

    public MutableJsonObject set(String key, Object value) throws JSONException {
        put(key, value);
        return this;
    }
}
