package com.soltefen.mobile.util;

import android.graphics.Point;
import android.graphics.Rect;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON helpers: JSON text to maps and lists, safe puts and reads, points and rects as JSON.
 */
public final class JsonUtils {

    public static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    private JsonUtils() {
    }

    /** a JSON object text as a map of maps, lists and values */
    public static HashMap toMap(String json) throws JSONException {
        return toMap(new JSONObject(json));
    }

    public static HashMap toMap(JSONObject json) throws JSONException {
        HashMap map = new HashMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, fromJsonValue(json.get(key)));
        }
        return map;
    }

    static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Makes the parsed numbers fit the casts the SDK applies: whole numbers within the int range
     * become Integers, in nested maps and lists too.
     */
    public static void normalize(Map map) {
        for (Object entryObject : map.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObject;
            entry.setValue(normalizeValue(entry.getValue()));
        }
    }

    static Object normalizeValue(Object value) {
        if (value instanceof Long && (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE) {
            return ((Long) value).intValue();
        }
        if (value instanceof Map) {
            normalize((Map) value);
        } else if (value instanceof List) {
            List list = (List) value;
            for (int i = 0; i < list.size(); i++) {
                list.set(i, normalizeValue(list.get(i)));
            }
        }
        return value;
    }

    /** puts the value unless it is null; a failure is logged */
    public static void put(String key, JSONObject json, Object value) {
        if (value == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            logger.logException('e', "Failed insert value %s for key %s to object %s", e, value, key, json);
        }
    }

    /** the string at the key, or null when missing */
    public static String getString(JSONObject json, String key) {
        return json == null || !json.has(key) || json.isNull(key) ? null : json.optString(key);
    }

    public static JSONObject toJson(Point point) {
        JSONObject json = new JSONObject();
        put("x", json, point.x);
        put("y", json, point.y);
        return json;
    }

    public static JSONObject toJson(Rect rect) {
        JSONObject json = new JSONObject();
        if (rect != null) {
            put("x", json, rect.left);
            put("y", json, rect.top);
            put("width", json, rect.width());
            put("height", json, rect.height());
        }
        return json;
    }
}
