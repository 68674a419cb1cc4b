/*
 * Function object that launches a PendingIntent through the activity's activityResultLauncher,
 * wrapped in an IntentSenderRequest. If launching throws, it logs the error and calls
 * activity.postDelayedFocus() instead.
 */
package nortetor.app.view.login

import android.app.PendingIntent
import android.util.Log
import androidx.activity.result.IntentSenderRequest

class PendingIntentLauncher(private val activity: LoginActivity) : (PendingIntent) -> Unit {

    companion object {
        private const val TAG = "TAG"
    }

    override fun invoke(p0: PendingIntent) {
        try {
            activity.activityResultLauncher.launch(
                IntentSenderRequest.Builder(p0).build(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Launching the PendingIntent failed")
            activity.postDelayedFocus()
        }
    }
}
