package com.soltefen.mobile.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Holds the device and session identifiers.
 */
public final class DeviceIdentity {

    public String sessionId;
    public String instanceId;
    public String deviceId;

    /**
     * Gets unique deviceId for the device, generating and storing it on first use.
     * @return id of the device.
     */
    public String getDeviceId(final Context context) {
        // Fast path without locking; the field is rechecked under the lock.
        if (null != deviceId) {
            return deviceId;
        }
        final SharedPreferences preferences = context.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE);
        synchronized (this) {
            if (null == deviceId) {
                deviceId = preferences.getString("device_id", null);
                if (null == deviceId) {
                    // need to be generated and stored for later use
                    deviceId = UUID.randomUUID().toString();
                    // Stored asynchronously with apply; the in-memory value is used meanwhile, so
                    // the id stays stable within the process.
                    preferences.edit().putString("device_id", deviceId).apply();
                }
            }
            return this.deviceId;
        }
    }

    /**
     * Gets the session id, generating it if not exist yet.
     * @return id of the session.
     */
    public synchronized String getSessionId() {
        if (null == sessionId) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Regenerates the session id and, if present, the instance id.
     */
    public synchronized void resetIds() {
        sessionId = UUID.randomUUID().toString();
        // An instance id is only regenerated if one already exists; a null one stays null.
        if (null != instanceId) {
            instanceId = UUID.randomUUID().toString();
        }
    }
}
