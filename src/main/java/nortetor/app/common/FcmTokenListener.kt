/*
 * Handles completion of an FCM token request and saves a usable token in two places: preferences
 * under "FCMToken" and AppUtils.fcmToken. Action 0 works from any context and silently ignores a
 * failed task. Any other action expects the context to be a SplashScreenActivity and also logs a
 * failure's exception through CrashReporter.
 */
package nortetor.app.common

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import nortetor.app.model.AppPreferences
import nortetor.app.view.SplashScreenActivity

/** FCM token completion callbacks that store the received token. */
class FcmTokenListener(
    private val context: Context,
    private val action: Int,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        when (action) {
            0 -> { // Save FCM token
                if (task.isSuccessful) {
                    val token = task.result as String
                    // A token that is empty or the literal text "null" is not stored; it is only
                    // reported as an empty-token event.
                    if (!token.equals("null") && !token.equals("")) {
                        AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, token, "FCMToken")
                        AppUtils.fcmToken = token
                    } else {
                        CrashReporter.getInstance(context)
                            .logTrackEvent("Token# Empty ", "", "")
                    }
                }
            }
            else -> { // Save FCM token from splash flow
                // This cast throws ClassCastException if a non-splash context is passed with a
                // nonzero action.
                val activity = context as SplashScreenActivity
                if (task.isSuccessful) {
                    val token = task.result as String
                    if (!token.equals("null") && !token.equals("")) {
                        AppPreferences.PreferencesProvider.getInstance(activity.applicationContext)
                            .putPreference(1, token, "FCMToken")
                        AppUtils.fcmToken = token
                    } else {
                        CrashReporter.getInstance(activity.applicationContext)
                            .logTrackEvent("Token# Empty ", "", "")
                    }
                } else {
                    CrashReporter.getInstance(activity.applicationContext)
                        .logTrackEvent("Token#" + task.exception, "message", task.exception?.message)
                }
            }
        }
    }
}
