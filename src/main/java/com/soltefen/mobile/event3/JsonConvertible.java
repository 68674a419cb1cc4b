package com.soltefen.mobile.event3;

import org.json.JSONObject;

/**
 * A part of an event that writes itself as a JSON object.
 */
public interface JsonConvertible {

    JSONObject toJson();
}
