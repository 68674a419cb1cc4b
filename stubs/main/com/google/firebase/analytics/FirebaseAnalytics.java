package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google's analytics service (no served package has it at the versions tried): it
 * keeps, in order, each event the app logs (name and parameters) and writes it to the log; nothing
 * is sent anywhere. Only the members the app calls.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** The events logged so far, oldest first. */
    public final List<Logged> logged = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (logged) {
            logged.add(new Logged(name, params == null ? new Bundle() : new Bundle(params)));
        }
        Log.d("FirebaseAnalytics", name + " " + params);
    }

    /** One logged event. */
    public static final class Logged {
        public final String name;
        public final Bundle params;

        Logged(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }
}
