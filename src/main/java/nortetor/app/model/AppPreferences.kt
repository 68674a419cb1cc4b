/*
 * Wraps one app-wide SharedPreferences file, "AppLocalData", behind a singleton that is created on
 * first use. PreferencesProvider.getInstance has to run first: it creates the AppPreferences
 * object and fills the shared companion fields with the preferences and with one editor that every
 * write reuses. getPreference and putPreference both work through those fields. If they run before
 * getInstance ever has, they fail with an uninitialized lateinit property.
 */
package nortetor.app.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class AppPreferences {

    class PreferencesProvider {
        companion object {

            @SuppressLint("CommitPrefEdits")
            fun getInstance(context: Context): AppPreferences {
                // Only the first call reads its context. Later calls return the cached instance,
                // whatever context they pass.
                if (mInstance == null) {
                    mInstance = AppPreferences()
                    mSharedPref =
                        context.getSharedPreferences("AppLocalData", Context.MODE_PRIVATE)
                    // One editor serves the whole process and is never recreated, so every
                    // putPreference call goes through it.
                    mSharedPrefEditor = mSharedPref.edit()
                    Log.d("PrefCalled", "instance")
                }
                return mInstance!!
            }


            fun getEditor(): SharedPreferences.Editor {
                return mSharedPrefEditor
            }
        }

    }

    companion object {
        var mInstance: AppPreferences? = null
        lateinit var mSharedPref: SharedPreferences
        lateinit var mSharedPrefEditor: SharedPreferences.Editor
    }

        /**
         * Looks the key up in a fresh snapshot from all. The stored value keeps the type it was
         * saved with, so callers cast it. For example, with no "MatriId" stored, getPreference("",
         * "MatriId") returns the default "".
         */
        fun getPreference(defValue: Any, key: String): Any? {

            return if (mSharedPref.all
                    .containsKey(key)
            ) mSharedPref.all[key] else defValue
        }

        /**
         * Picks the typed put from the value's runtime class. A Double or any other type throws
         * before anything is saved.
         */
        fun putPreference(mode: Int, value: Any, key: String) {

            if (value is String) {

                PreferencesProvider.getEditor().putString(key, value)

            } else if (value is Int) {

                PreferencesProvider.getEditor().putInt(key, value)

            } else if (value is Boolean) {

                PreferencesProvider.getEditor().putBoolean(key, value)

            } else if (value is Long) {

                PreferencesProvider.getEditor().putLong(key, value)

            } else if (value is Float) {

                PreferencesProvider.getEditor().putFloat(key, value)

            } else throw RuntimeException("Attempting to save non-primitive preference")

            // mode 1 saves asynchronously, anything else saves synchronously
            when (mode) {
                1 -> PreferencesProvider.getEditor().apply()
                else -> PreferencesProvider.getEditor().commit()
            }
        }

}
