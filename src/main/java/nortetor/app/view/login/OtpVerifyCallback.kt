/*
 * Receives SmsOtpReceiver events for the OTP screen. On timeout, it registers the SMS receiver
 * again, but only on API 23 or later and while AppUtils.unusedFlag is true. On receipt, it reads
 * the stored SmsOtp preference and passes it to fillOtpDigits. It then starts verification once
 * the digit fields are filled.
 */
package nortetor.app.view.login

import android.os.Build
import nortetor.app.common.AppUtils
import nortetor.app.common.SmsOtpReceiver
import nortetor.app.model.AppPreferences

class OtpVerifyCallback(private val activity: LoginOTPVerifyActivity) : SmsOtpReceiver.SmsOtpListener {

    override fun onOtpTimeout() {
        if (AppUtils.unusedFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.registerSmsReceiver()
            }
        }
    }

    override fun onOtpReceived() {
        if (AppPreferences.PreferencesProvider.getInstance(activity).getPreference("","SmsOtp").toString() != "" ) {
            AppPreferences.PreferencesProvider.getInstance(activity).getPreference("","SmsOtp").toString()
            activity.fillOtpDigits(AppPreferences.PreferencesProvider.getInstance(activity).getPreference("","SmsOtp").toString())

            // Verification starts only if all four boxes are non-blank after filling. If any box
            // stays blank, verifyOtp is not called and the stored SmsOtp value is not overwritten.
            if (activity.mBinding.etNo1.getText().toString().trim() != "" && activity.mBinding.etNo2.getText().toString().trim() != "" && activity.mBinding.etNo3.getText().toString().trim() != "" && activity.mBinding.etNo4.getText().toString().trim() != "" ) {
                activity.mViewModel.verifyOtp()
                // After verification starts, a single space is stored for SmsOtp in place of the
                // code.
                AppPreferences.PreferencesProvider.getInstance(activity).putPreference(2," ","SmsOtp")
            }
        }
    }
}
