/*
 * Handles both outcomes of the phone number hint flow: the failure of the hint task and the result
 * returned by the picker. The sign-in client turns a result into a phone number. A leading country
 * prefix is stripped and the rest is stored in viewModel.mobileNumber. An empty number, a failed
 * task or any exception leads to activity.postDelayedFocus().
 */
package nortetor.app.view.login

import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.OnFailureListener

class PhoneHintCallback(private val activity: LoginActivity) :
    ActivityResultCallback<ActivityResult>, OnFailureListener {

    companion object {
        private const val TAG = "TAG"
    }

    override fun onFailure(exception: Exception) {
        Log.e(TAG, "Phone Number Hint failed")
        activity.postDelayedFocus()
    }

    override fun onActivityResult(result: ActivityResult) {

        try {
            val intent = result.data
            val client = Identity.getSignInClient(activity)
            // getPhoneNumberFromIntent throws an ApiException when the result holds no number, for
            // example when the picker was dismissed. The catch below handles that case.
            client.getPhoneNumberFromIntent(intent).let { pendingIntent ->
                val phoneNumber: String = pendingIntent
                if (phoneNumber.isNotEmpty()) {
                    // Drop a leading "+91" style country code
                    val pattern = "^\\+?1?91"
                    // The pattern matches "+91", "91", "+191" or "191" at the start of the number.
                    // For example, "+919876543210" becomes "9876543210".
                    val regex = Regex(pattern)
                    val phoneNumberWithoutCode: String =
                        phoneNumber.replace(regex, "")
                    activity.viewModel.mobileNumber.set(phoneNumberWithoutCode)
                } else {
                    activity.postDelayedFocus()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Phone Number Hint failed")
            activity.postDelayedFocus()
        }
    }
}
