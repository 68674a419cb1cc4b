package com.soltefen.mobile.masking;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.soltefen.mobile.capture2.HttpPayload;
import com.soltefen.mobile.event3.JsonConvertible;
import com.soltefen.mobile.util.JsonUtils;

import com.google.android.gms.measurement.internal.B0;
import com.google.android.gms.measurement.internal.B2;
import com.google.android.gms.measurement.internal.U1;
import com.google.android.gms.measurement.internal.V;
import com.google.android.gms.measurement.internal.t2;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds one untyped value whose expected runtime type depends on which interface method is called;
 * calling the wrong one fails with a ClassCastException.
 */
public final class ValueHolder implements JsonConvertible, com.google.android.gms.common.api.internal.o, B2,
        com.google.android.datatransport.runtime.dagger.internal.b {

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
    public static JSONObject buildRequestJson(HttpPayload httpPayload, int truncateAfter) {
        JSONObject request = new JSONObject();
        if (httpPayload.headers != null) {
            JSONObject headers = new JSONObject(httpPayload.headers);
            JsonUtils.put("headers", request, headers);
        }
        if (httpPayload.payload != null) {
            // The raw payload bytes go in as single-line Base64; payloadSize is the reported size,
            // not the encoded length.
            String encodedPayload = Base64.encodeToString(httpPayload.payload, Base64.NO_WRAP);
            JsonUtils.put("payload", request, encodedPayload);
            JsonUtils.put("payloadSize", request, httpPayload.payloadSize);
        }
        if (httpPayload.debugLevel > 0) {
            JsonUtils.put("debug", request, httpPayload.debugLevel);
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

    @Override
    public void b(String appId, String msg, Bundle b) {
        // With no app id the message is logged and dropped only if the holder has a log target;
        // otherwise nothing happens.
        if (TextUtils.isEmpty(appId)) {
            B0 measurement;
            if ((measurement = ((t2) value).q_3) != null) {
                V log = measurement.n;
                B0.g(log);
                log.k.b(msg, "AppId not known when logging event");
                return;
            }
        } else {
            ((t2) value).l().v(new U1(this, appId, msg, b));
        }
    }

    @Override
    public void c(com.google.android.gms.common.api.a.e apiClient, Object source) throws RemoteException {
        com.google.android.gms.common.internal.c client = (com.google.android.gms.common.internal.service.d) apiClient;
        com.google.android.gms.tasks.i taskSource = (com.google.android.gms.tasks.i) source;
        com.google.android.gms.common.api.a api = com.google.android.gms.common.internal.service.c.k;
        com.google.android.gms.internal.base.a service = (com.google.android.gms.common.internal.service.a) client.B();
        Parcelable data = (com.google.android.gms.common.internal.s) value;
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(service.b);
        int baseFlag = com.google.android.gms.internal.base.c.a;
        // A leading 0 or 1 marks whether a parcelable follows, so the receiver can tell null from
        // present.
        if (data == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            data.writeToParcel(parcel, 0);
        }
        try {
            // The final flag 1 makes this a one-way call with no reply parcel.
            service.a.transact(1, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
        // The task is completed with null only after a successful send; a thrown RemoteException
        // leaves it unset.
        taskSource.b(null);
    }

    @Override
    public Object get() {
        return value;
    }
}
