/*
 * Converts masking modes between names and integer codes through MaskResolver's two lookup maps,
 * falling back to a given default code or to the name "input" when a lookup fails.
 */
package com.soltefen.mobile.util;

import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.masking.MaskResolver;
import com.soltefen.mobile.settings.Configuration;

import java.util.TreeMap;

public final class MaskingModes {

    public static final MaskingModes instance = new MaskingModes();

    public static final Logger logger = LoggerFactory.getLogger(MaskingModes.class);

    public static int getDefaultMaskingMode(Configuration config) {
        Object mode = config.get("mode");
        logger.log('d', "DefaultMaskingMode = %s", mode);
        // String.valueOf turns a missing mode into "null", which passes the empty check, fails the
        // lookup and yields the fallback 2.
        return parseMaskingMode(2, String.valueOf(mode));
    }

    public static int parseMaskingMode(int fallback, String name) {
        if (TextUtils.isEmpty(name)) {
            logger.log('w', "Failed to getMaskingMode with empty value");
            return fallback;
        }
        // The name must map to an Integer; any other value type throws ClassCastException.
        Integer mode = (Integer) MaskResolver.levelsByName.get(name);
        if (mode == null) {
            logger.log('w', "Failed to getMaskingMode with %s value", name);
            return fallback;
        }
        return mode;
    }

    public static String maskingModeName(int code) {
        TreeMap names = MaskResolver.levelsByCode;
        // code is boxed to Integer for the lookup; codes absent from the map are named "input".
        if (names.containsKey(code)) {
            return (String) names.get(code);
        }
        return "input";
    }

}
