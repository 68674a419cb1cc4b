package com.soltefen.mobile;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;
import com.soltefen.mobile.settings.RatioProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device and session attributes sent with the events and matched by the device filter.
 */
public final class AppInfo {

    public static final Logger logger = LoggerFactory.getLogger(AppInfo.class);

    public final JSONObject attributes = new JSONObject();
    /** util.NetworkUtils connection type (3 = WiFi) */
    public int connectionType;
    public int densityDpi;
    public String appVersionName;
    public int appVersionCode;

    public void putAttribute(String key, JSONObject target, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            logger.logException('e', "failed putting attribute %s", e, key);
        }
    }

    public void setAppVersion(String versionName, int versionCode) {
        appVersionName = versionName;
        appVersionCode = versionCode;
    }

    public void addDeviceInfo(RatioProvider deviceInfo) {
        putAttribute("ratio", attributes, deviceInfo.getRatio());
        putAttribute("mode", attributes, deviceInfo.getMode());
    }

    public JSONObject toJson() {
        try {
            return new JSONObject(attributes.toString());
        } catch (JSONException e) {
            return attributes;
        }
    }
}
