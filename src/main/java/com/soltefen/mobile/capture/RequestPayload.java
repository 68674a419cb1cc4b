/*
 * Carries one prepared request, made up of a key, a header map, an encoding code and a body, both
 * as a SessionState and as a Parcelable. writeToParcel and CREATOR must use the same order: key
 * string, headers as a Bundle of strings, encoding int, then a length-prefixed byte array for code
 * 2 or a string otherwise. The SessionState methods report fixed values, and size() sums byte
 * lengths of the body, key and headers.
 */
package com.soltefen.mobile.capture;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltefen.mobile.agent.BatchSource;
import com.soltefen.mobile.dispatch.SendTimings;
import com.soltefen.mobile.event2.SessionState;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public final class RequestPayload implements SessionState, Parcelable {

    public final String key;
    public final Map<String, String> headers;
    public final Object payload;
    /**
     * 1 means a String body and 2 means a byte[] body; writeToParcel throws for any other code.
     */
    public final int encodingType;

    // Encoding type codes: formUrl = 1, gzip = 2.
    static {
        Map<String, Integer> encodingTypes = new HashMap<String, Integer>();
        encodingTypes.put("formUrl", 1);
        encodingTypes.put("gzip", 2);
    }

    public final static Creator<RequestPayload> CREATOR = new Creator<RequestPayload>() {
        @Override
        public RequestPayload createFromParcel(Parcel in) {
            String encodingKey = in.readString();
            // Header names become Bundle keys. A parcel written with null headers arrives as an
            // empty Bundle, so the rebuilt object holds an empty map instead of null.
            Bundle bundleData = in.readBundle(RequestPayload.class.getClassLoader());
            HashMap<String, String> headersMap = new HashMap<String, String>();
            Serializable data;
            for (String key : bundleData.keySet()) {
                headersMap.put(key, bundleData.getString(key));
            }
            // Any code other than 2 reads the body as a string; writeToParcel only gets this far
            // with code 1, since other codes throw.
            int encodingType = in.readInt();
            if (2 == encodingType) {
                int size = in.readInt();
                byte[] dataBytes = new byte[size];
                if (size > 0) {
                    in.readByteArray(dataBytes);
                }
                data = dataBytes;
            } else {
                data = in.readString();
            }
            return new RequestPayload(encodingKey, headersMap, encodingType, data);
        }

        @Override
        public RequestPayload[] newArray(int size) {
            return new RequestPayload[size];
        }
    };

    /**
     * encoding is unboxed into an int field, so passing null throws a NullPointerException here.
     */
    public RequestPayload(String key, HashMap<String, String> headers, Integer encoding, Serializable payload) {

        this.key = key;
        this.headers = headers;
        this.encodingType = encoding;
        this.payload = payload;
    }

    /**
     * These three methods return the fixed values 1, NO_ID and -1 whatever the payload holds.
     */
    @Override
    public int getEventCount() {
        return 1;
    }

    @Override
    public String getSessionKey() {
        return "NO_ID";
    }

    @Override
    public int getBatchIndex() {
        return -1;
    }

    @Override
    public void setEnabled(boolean isEnabled) {

    }

    /**
     * Adds byte lengths in the default charset. For example, encoding 1 with body "a=1" (3), key
     * "k1" (2) and header Cookie: x (6 + 1) gives 3 + 2 + 7 = 12. A body whose type does not match
     * its code adds 0.
     */
    @Override
    public int size() {
        int sum = 0;
        if (2 == encodingType && payload instanceof byte[]) {
            sum += ((byte[]) payload).length;
        } else if (1 == encodingType && payload instanceof String) {
            sum += ((String) payload).getBytes().length;
        }
        sum += key != null ? key.getBytes().length : 0;
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                sum += entry.getKey().getBytes().length;
                sum += entry.getValue().getBytes().length;
            }
        }
        return sum;
    }

    @Override
    public boolean dispatch(BatchSource bs, SendTimings sourceConfig) {
        if (headers.containsKey("Cookie")) {
            String cookieValue = headers.get("Cookie");
        }
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(key);

        Bundle bundleData = new Bundle();
        Map<String, String> headersMap = headers != null? headers : Collections.<String, String>emptyMap();
        for (Map.Entry<String, String> entry : headersMap.entrySet()) {
            bundleData.putString(entry.getKey(), entry.getValue());
        }

        parcel.writeBundle(bundleData);
        parcel.writeInt(encodingType);

        // Code 2 accepts a byte[] or null and writes its length first, with a null body recorded
        // as length 0. Code 1 accepts a String or null.
        if (2 == encodingType) {
            if (!(payload instanceof byte[]) && payload != null) {
                throw new IllegalArgumentException("Unsupported object type for blob type " + ((payload == null) ? payload : payload.getClass()) + " encoding type GZIP");
            } else {
                parcel.writeInt(payload != null ? ((byte[]) payload).length : 0);
                parcel.writeByteArray((byte[]) payload);
            }
        } else if (1 == encodingType) {
            if (!(payload instanceof String) && payload != null) {
                throw new IllegalArgumentException("Unsupported object type for blob type " + ((payload == null) ? payload : payload.getClass()) + " encoding type FORM-URL");
            } else {
                parcel.writeString((String) payload);
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported object type for blob type %s encoding type %d",
                    (payload != null) ? payload.getClass() : "NULL", encodingType));
        }
    }
}
