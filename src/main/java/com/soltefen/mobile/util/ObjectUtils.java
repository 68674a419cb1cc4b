/*
 * Static helpers for number parsing, Android context lookup and map formatting, where null or
 * malformed input yields a fallback value rather than an exception.
 */
package com.soltefen.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.util.Map;

public final class ObjectUtils {

    public static final Logger logger = LoggerFactory.getLogger(ObjectUtils.class);

    public static long parseLongOrDefault(String value) {
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                logger.logException('e', "Convert string (" + value + ") to long NumberFormatException: " + nfe.getMessage(), nfe);
            }
        }
        // Both null and unparseable text give -1, so a parsed "-1" can't be told apart from a
        // failure.
        return -1;
    }

    public static Activity findActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        // The walk unwraps at most 10 wrappers; it keeps going after a match, so the last Activity
        // met in those steps wins, and a chain with none gives null.
        int numberIterationsLeft = 10;
        Activity result = null;
        while (context instanceof ContextWrapper && numberIterationsLeft-- > 0) {
            if (context instanceof Activity) {
                result = (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return result;
    }

    // returns an empty string on empty map
    public static String mapToString(Map<String, Object> map) {
        if (com.google.firebase.b.i(map)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // Entries follow the map's own key iteration order.
        for (String key : map.keySet()) {
            builder.append(key);
            builder.append("=");
            builder.append(map.get(key));
            builder.append(", ");
        }
        // Drops the trailing ", " of the last entry, e.g. a=1 and b=2 give "{a=1, b=2}".
        builder.delete(builder.length() - 2, builder.length());
        builder.append("}");
        return builder.toString();
    }

}
