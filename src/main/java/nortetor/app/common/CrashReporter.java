/*
 * Sends crash and tracking reports to Firebase Crashlytics, tagged with the app language and the
 * user id stored under the MatriId preference. getInstance builds a new reporter bound to a
 * Context and refreshes the language, which is static and so shared by every instance.
 * recordException sets its keys through setCrashKeys before recording, while logTrackEvent records
 * its custom key and Throwable without them. Exceptions raised while reporting are printed and
 * swallowed.
 */
package nortetor.app.common;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import nortetor.app.model.AppPreferences.PreferencesProvider;

public final class CrashReporter {

    public static String language;

    public String matriId;

    public Context context;

    public CrashReporter() {
    }

    public static CrashReporter getInstance(Context context) {

        CrashReporter instance = new CrashReporter();
        instance.context = context;
        language = AppUtils.AppHelper.Companion.getAppLanguage(context);
        return instance;
    }

    /**
     * The custom key joins subject, "##" and the stored user id, with errorMessage as its value,
     * so each subject and user pair keeps its own key; message becomes the text of the recorded
     * Throwable.
     */
    public final void logTrackEvent(String message, String subject, String errorMessage) {
        try {
            PreferencesProvider.Companion.getInstance(context);
            String userId = (String) PreferencesProvider.Companion.getInstance(context).getPreference("", "MatriId");
            FirebaseCrashlytics.getInstance().setCustomKey(subject + "##" + userId, errorMessage.toString());
            FirebaseCrashlytics.getInstance().recordException(new Throwable(message.toString()));
            Log.d("TAG", "TrackLognew: exception end ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void recordException(Exception e) {
        try {
            setCrashKeys();
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(new Throwable(e));
        } catch (Exception e2) {
            e2.printStackTrace();
        }

    }

    public final void setCrashKeys() {
        FirebaseCrashlytics.getInstance().setCustomKey("", "");
        FirebaseCrashlytics.getInstance().setUserId("");
        FirebaseCrashlytics.getInstance().setCustomKey("", "");
        FirebaseCrashlytics.getInstance().log("");
        FirebaseCrashlytics.getInstance().log("Lang~~" + language);
        PreferencesProvider.Companion.getInstance(context);
        // The Crashlytics user id is replaced by the stored id only when that id is non-null and
        // non-empty.
        matriId = (String) PreferencesProvider.Companion.getInstance(context).getPreference("", "MatriId");
        if (matriId != null && !matriId.equals("")) {
            FirebaseCrashlytics.getInstance().setUserId(matriId);
        }

    }
}
