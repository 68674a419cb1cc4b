/*
 * Keeps one JSON array of logs, stored as a single string in private SharedPreferences, behind a
 * lazily created shared instance. saveLogs overwrites the stored string, and takeLogs reads it
 * back and then blanks it, so a saved batch is returned only once. Both methods lock on the
 * instance and commit synchronously through one shared editor.
 */
package com.payu.crashlogger.cache

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException

class LogCache {

    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null


    companion object LogCacheProvider {

        private const val PAYU_CRASHLYTICS_APP_PREF = "PAYU_CRASHLYTICS_APP_PREF"
        private const val KEY_PAYU_LOGS = "KEY_PAYU_LOGS"

        @Volatile
        private var instance: LogCache? = null

        /**
         * Double-checked locking: only the first call's context opens the preferences, and later
         * contexts are ignored.
         */
        fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: LogCache().apply {
                    preferences = context.getSharedPreferences(
                        PAYU_CRASHLYTICS_APP_PREF,
                        Context.MODE_PRIVATE
                    )
                    editor = preferences?.edit()!!
                }.also { instance = it }
            }

    }


    // Returns the stored logs and clears them from the preferences.
    @Throws(JSONException::class)
    fun takeLogs(): JSONArray {
        var jsonArray: JSONArray
        synchronized(this) {
            jsonArray = JSONArray()
            // The empty-string default stands for "nothing stored", which yields an empty array.
            val logs = preferences?.getString(KEY_PAYU_LOGS, "")!!
            if (logs.isNotEmpty()) {
                // Malformed JSON throws here, before the clearing below runs.
                jsonArray = JSONArray(logs)
            }
            // Blanks the value rather than removing the key, so the next take returns an empty
            // array.
            editor?.putString(KEY_PAYU_LOGS, "")
            editor?.commit()
        }
        return jsonArray
    }

    fun saveLogs(jsonArray: JSONArray) {
        synchronized(this) {
            val data = jsonArray.toString()
            editor?.putString(KEY_PAYU_LOGS, data)
            editor?.commit()
        }
    }
}
