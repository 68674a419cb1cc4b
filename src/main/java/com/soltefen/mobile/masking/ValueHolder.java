package com.soltefen.mobile.masking;

import android.util.Base64;

import com.soltefen.mobile.capture2.HttpPayload;
import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds one untyped value; toJson expects it to be a JSONObject. (The Play-services interfaces R8
 * had merged into this class are not part of the SDK and were left out.)
 */
public final class ValueHolder implements JsonConvertible {

    public Object value;

    // only kind 5 starts out holding a list
    public ValueHolder(int kind) {
        // Any kind other than 5 leaves value null.
        if (kind != 5) {
            return;
        }
        this.value = new ArrayList();
    }

    public ValueHolder() {
    }

    public ValueHolder(Object obj) {
        this.value = obj;
    }

    /**
     * Optional fields are omitted when absent, so the request JSON may be empty.
     */
    public static JSONObject payloadToJson(HttpPayload httpPayload, int truncateAfter) {
        JSONObject request = new JSONObject();
        if (httpPayload.headers != null) {
            JSONObject headers = new JSONObject(httpPayload.headers);
            JsonUtils.put("headers", request, headers);
        }
        if (httpPayload.body != null) {
            // The raw payload bytes go in as single-line Base64; payloadSize is the reported size,
            // not the encoded length.
            String encodedPayload = Base64.encodeToString(httpPayload.body, Base64.NO_WRAP);
            JsonUtils.put("payload", request, encodedPayload);
            JsonUtils.put("payloadSize", request, httpPayload.size);
        }
        if (httpPayload.status > 0) {
            JsonUtils.put("debug", request, httpPayload.status);
        }
        if (httpPayload.truncated) {
            // Records the caller's limit only when the payload says it was cut.
            JsonUtils.put("truncatedAfter", request, truncateAfter);
        }
        return request;
    }

    @Override
    public JSONObject toJson() {
        // Assumes value is a JSONObject; any other value throws, while null is returned as is.
        return (JSONObject) value;
    }
}
