/*
 * Opens the app-private SharedPreferences with the configuration file name once and exposes it; a
 * null application throws NullPointerException.
 */
package com.soltefen.mobile.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesHolder {

    private static final String PREFERENCES_FILE_NAME = "SoltefenConfiguration.xml";

    public final SharedPreferences preferences;

    public PreferencesHolder(Application application) {
        preferences = application.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }
}
