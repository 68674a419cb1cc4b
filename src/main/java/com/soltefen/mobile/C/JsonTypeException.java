/*
 * Thrown when the document's very first byte cannot start any JSON value.
 */
package com.soltefen.mobile.C;

import org.json.JSONException;

public final class JsonTypeException extends JSONException {
    public JsonTypeException(String s) {
        super(s);
    }
}
