package com.soltefen.mobile.masking;

import com.soltefen.mobile.permission.ValueResolver;

import org.json.JSONObject;

/**
 * Callbacks for the start, end and update of a session.
 */
public interface SessionListener {

    void onSessionStart();

    void onSessionEnd();
    
    void onSessionUpdate(ValueResolver requestValues);

    /**
     * Properties of the session set by the app; sent with each event when not empty.
     */
    JSONObject userDefinedProperties = new JSONObject();

    static JSONObject getUserDefinedProperties() {
        return userDefinedProperties;
    }
}
