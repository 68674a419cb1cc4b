/*
 * Editor action listener for the OTP input. The Done action calls mViewModel.verifyOtp() and
 * reports the event as handled; any other action returns false so default handling continues.
 */
package nortetor.app.view.login

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class OtpEditorActionListener(private val activity: LoginOTPVerifyActivity) : TextView.OnEditorActionListener {

    override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
        if (p1 == EditorInfo.IME_ACTION_DONE) {
            activity.mViewModel.verifyOtp()
            return true
        }
        return false

    }
}
