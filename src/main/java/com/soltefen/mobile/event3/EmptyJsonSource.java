package com.soltefen.mobile.event3;

import org.json.JSONObject;

/**
 *  Defines a json source with no fields, {@link #toJson()} always returns a new empty object.
 */
public final class EmptyJsonSource implements JsonConvertible {

    //Static fields
    public static final EmptyJsonSource INSTANCE = new EmptyJsonSource();

    /**
     * @return returns a new empty {@link org.json.JSONObject}
     */
    @Override
    public final JSONObject toJson() {
        // A fresh object is returned on each call, so callers that add fields to it never change
        // what the shared INSTANCE gives later callers.
        return new JSONObject();
    }
}
