/*
 * On every global layout pass, this estimates the soft keyboard's height and re-anchors
 * bottomLayout. While the keyboard is open, bottomLayout sits below otpLayout; when it is closed,
 * bottomLayout sits on the parent's bottom. The activity's smsReadEnabled and resendEnabled flags
 * work as a two-state latch. Constraints are rewritten only when the state flips, not on every
 * layout.
 */
package nortetor.app.view.login

import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

class KeyboardLayoutListener(private val activity: LoginOTPVerifyActivity) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val r = Rect()
        activity.mBinding.rootLayout.getWindowVisibleDisplayFrame(r)

        val screenHeight = activity.mBinding.rootLayout.rootView.height

        // Example: a root view height of 2000 px and a visible bottom of 1200 give a keypad height
        // of 800. That exceeds the threshold of 300, so the open branch runs.
        val keypadHeight = screenHeight - r.bottom

        // The keyboard counts as open once it covers more than 15% of the screen
        if (keypadHeight > screenHeight * 0.15) {
            if (!activity.smsReadEnabled) {
                val linearLayoutParams = activity.mBinding.bottomLayout.getLayoutParams()
                val layoutParams = linearLayoutParams as ConstraintLayout.LayoutParams
                // The top is tied to otpLayout's bottom and the bottom constraint is cleared, so
                // bottomLayout follows the OTP fields instead of the parent edge.
                layoutParams.topToBottom = activity.mBinding.otpLayout.getId()
                layoutParams.bottomToBottom = ConstraintSet.UNSET
                // Setting the params back is what makes the view apply the changed constraints on
                // the next layout.
                activity.mBinding.bottomLayout.setLayoutParams(layoutParams)
                // Setting one flag and clearing the other lets only the opposite branch act on the
                // next change.
                activity.smsReadEnabled = true
                activity.resendEnabled = false
            }
        } else {

            if (!activity.resendEnabled) {
                val linearLayoutParams = activity.mBinding.bottomLayout.getLayoutParams()
                val layoutParams = linearLayoutParams as ConstraintLayout.LayoutParams
                layoutParams.topToBottom = ConstraintSet.UNSET
                layoutParams.bottomToBottom = ConstraintSet.PARENT_ID
                activity.mBinding.bottomLayout.setLayoutParams(layoutParams)

                activity.resendEnabled = true
                activity.smsReadEnabled = false
            }
        }
    }
}
