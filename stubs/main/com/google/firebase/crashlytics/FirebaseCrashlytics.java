package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google's crash-report service (no served package has it at the versions tried): it
 * keeps what the app gives it (custom keys, user id, log lines, recorded exceptions) and writes
 * each to the log; nothing is sent anywhere. Only the members the app calls.
 */
public final class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    public final Map<String, String> customKeys = new LinkedHashMap<>();
    public final List<String> logLines = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public String userId = "";

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.d("FirebaseCrashlytics", "key " + key + "=" + value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void log(String message) {
        logLines.add(message);
        Log.d("FirebaseCrashlytics", message);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w("FirebaseCrashlytics", "non-fatal", throwable);
    }
}
