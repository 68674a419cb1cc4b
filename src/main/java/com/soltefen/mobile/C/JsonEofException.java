/*
 * Signals that the scanner needed a byte past the end of the input.
 */
package com.soltefen.mobile.C;

import org.json.JSONException;

public final class JsonEofException extends JSONException {
    public JsonEofException(String s) {
        super(s);
    }
}
