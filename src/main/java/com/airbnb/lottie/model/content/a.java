package com.airbnb.lottie.model.content;

import org.json.JSONObject;

import java.util.Map;

/**
 * The Soltefen SDK's holder of an event's extra attributes as JSON, which the app's shrinker had
 * merged into this foreign class name; written here from the SDK's callers (not Lottie code).
 */
public final class a {

    public final JSONObject a_4;

    public a(Map attributes) {
        a_4 = new JSONObject(attributes);
    }
}
