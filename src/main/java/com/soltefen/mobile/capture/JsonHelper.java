package com.soltefen.mobile.capture;

import android.graphics.Point;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for reading optional values out of a {@link JSONObject}.
 */
public final class JsonHelper {

    public static final Logger logger = LoggerFactory.getLogger(JsonHelper.class);

    public static final JsonHelper INSTANCE = new JsonHelper();

    /**
     * This Method will check the JSONObject for the requested Key, and return it if Present.
     *
     * @param object      - A JSONObject Instance
     * @param key         - The Key Which A Value Is Associated With
     * @return The Present Value Associated With The Key, If Any Otherwise Null
     */
    public static String getString(JSONObject object, String key) throws JSONException {
        // Verify that the object contains the requested key
        String value = null;
        // A key that is present but mapped to a non-string value still goes through getString,
        // which may coerce it or throw JSONException.
        if (object.has(key)) {
            // Return the String value associated with the key
            value = object.getString(key);
        }
        // Returns null only when the key is absent.
        return value;
    }

    /**
     * This Method will check the JSONObject for the requested Key, and return it if Present as a {@link Point} Object.
     *
     * @param object      - A JSONObject Instance
     * @param key         - The Key Which A Value Is Associated With
     * @return The Present Value Associated With The Key, If Any Otherwise Null
     * @throws JSONException
     */
    public static Point getPoint(JSONObject object, String key) throws JSONException {
        // Verify that the object contains the requested key
        Point value = null;
        // If the key is present, its value must be an object holding both "x" and "y" as ints;
        // otherwise JSONException is thrown rather than null being returned.
        if (object.has(key)) {
            // Retrieve the object associated with the key
            JSONObject pointObject = object.getJSONObject(key);
            // Return the Point object associated with the key
            int x = pointObject.getInt("x");
            int y = pointObject.getInt("y");
            // For example, {"x":10,"y":20} becomes Point(10, 20).
            value = new Point(x, y);
        }
        return value;
    }

}
