/*
 * On every touch of the phone field, this sets the footer text. Unless a hint request is already
 * pending, it also asks the Identity sign-in client for a phone number hint PendingIntent. On the
 * main thread, success passes that intent to PendingIntentLauncher and failure goes to
 * PhoneHintCallback. Returning false leaves the touch to the view's normal handling.
 */
package nortetor.app.view.login

import android.app.PendingIntent
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskExecutors
import nortetor.app.StringResourceIds

class PhoneHintTouchListener(private val activity: LoginActivity): View.OnTouchListener {

    override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
        val string: String = activity.getString(StringResourceIds.enter_mobile_no)
        activity.binding.footerText.setText(string)
        if (activity.hasPendingRequest) return false
        if (activity.hasPendingRequest) return false
        val hintRequest = GetPhoneNumberHintIntentRequest.builder().build()
        // The flag is set before the asynchronous request starts. Further touches therefore return
        // early instead of starting a second request.
        activity.hasPendingRequest = true
        val client = Identity.getSignInClient(activity)
        val intent = client.getPhoneNumberHintIntent(hintRequest)
        val pendingIntent = PendingIntentLauncher(activity)
        intent.addOnSuccessListener(TaskExecutors.MAIN_THREAD, OnSuccessListener<PendingIntent> { pendingIntent(it) })
        intent.addOnFailureListener(TaskExecutors.MAIN_THREAD, PhoneHintCallback(activity))
        return false
    }
}
