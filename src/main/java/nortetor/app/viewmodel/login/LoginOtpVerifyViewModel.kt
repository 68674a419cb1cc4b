/*
 * Checks a four-digit login OTP and reports each stage to the screen through the response
 * LiveData, using a numeric status inside ApiError. The screen fills the digit fields, and
 * verifyOtp checks them and builds the request parameters from stored preferences and device data.
 * It then posts status 3 and enqueues the call with this object as the listener. Validation
 * failure posts status 4, a successful call posts 1 and a failed call posts 2. isSubmitClicked is
 * true from sending until either callback runs.
 */
package nortetor.app.viewmodel.login

import android.provider.Settings
import androidx.databinding.ObservableField
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import nortetor.app.R
import nortetor.app.analytics.AppAnalyticsManager
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiError
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.api.ApiResponseListener
import nortetor.app.model.entity.OTPVerifyParser
import nortetor.app.view.login.LoginOTPVerifyActivity
import retrofit2.Call
import retrofit2.Response

class LoginOtpVerifyViewModel(val activity: LoginOTPVerifyActivity) : AndroidViewModel(activity.application), ApiResponseListener {
    val response = MutableLiveData<ApiError>()

    val otpDigit1: ObservableField<String?> = ObservableField()
    val otpDigit2: ObservableField<String?> = ObservableField()
    val otpDigit3: ObservableField<String?> = ObservableField()
    val otpDigit4: ObservableField<String?> = ObservableField()
    var statusType: Int = 1
    var statusCode: Int? = 1
    var isSubmitClicked = false
    var resendCount = 0
    var isResendRequest = false
    /**
     * Null when ApiClient has no Retrofit instance. In that case verifyOtp still posts status 3
     * and sets isSubmitClicked, but sends nothing, so neither callback runs to clear them.
     */
    val apiInterface: ApiInterface?

    init {
        val mRetrofit = ApiClient.getInstance().getRetrofit()
        if (mRetrofit != null)
            apiInterface = mRetrofit.create(ApiInterface::class.java!!)
        else
            apiInterface = null
    }

    fun verifyOtp() {
        // With no network connection the method returns without posting anything, so the screen
        // gets no status and no message.
        if (AppUtils.AppHelper.isNetworkConnected(activity) == true) {
            // Each digit must be non-null and non-empty. If any one is missing, the else branch
            // posts status 4 and no request is sent.
            if (!otpDigit1.get().isNullOrEmpty() && !otpDigit2.get().isNullOrEmpty() && !otpDigit3.get().isNullOrEmpty() && !otpDigit4.get().isNullOrEmpty()) {
                // The leading empty string makes the + operations build a String. For example,
                // digits "4", "0", "7" and "1" become "4071".
                var otpmsg: String = "" + otpDigit1.get() + otpDigit2.get() + otpDigit3.get() + otpDigit4.get()

                AppPreferences.PreferencesProvider.getInstance(activity)
                // The stored MatriId is sent as ID. toString turns a missing value into text
                // instead of failing.
                var matId = AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "MatriId").toString()
                val params = AppUtils.AppHelper.getDefaultParams(activity)
                params.put("ID", matId)
                params.put("OTP", otpmsg)
                params.put("DEVICEDETAIL", AppUtils.AppHelper.getDeviceInfo(activity))
                params.put("APPVERSION", AppUtils.AppHelper.getAppVersion(activity))
                params.put("REGISTERID", AppUtils.AppHelper.getFcmToken(activity))
                params.put("DEVICEID", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID))
                AppPreferences.PreferencesProvider.getInstance(activity)

                params.put("MCODE", AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", AppUtils.countryCodeKey).toString())

                isSubmitClicked = true
                // Posted before the call is enqueued, so observers see the pending status 3 before
                // either callback can replace it with 1 or 2.
                response.value = ApiError(0, null, "", 3, "")

                val responseCall: Call<OTPVerifyParser>? = apiInterface?.verifyLoginOTP(params)
                if (responseCall != null)
                    ApiClient.enqueueWithLogging(responseCall, this, 2, activity)
                // Logged every time the digits pass the check, even when no call was enqueued
                // because apiInterface is null.
                AppAnalyticsManager.EventTracker.logEvent(activity, "LoginAPP", "OTPLogin", "Submitted")
            } else {
                val msg: String = activity.getString(R.string.please_enter_otp)
                response.value = ApiError(0, null, "", 4, msg)

            }
        }
    }


    override fun onSuccess(code: Int, response: Response<*>, apiUrl: String) {
        isSubmitClicked = false
        this.response.value = ApiError(code, response, apiUrl, 1, "")
    }

    /**
     * The error text is dropped. Observers get only the code, the URL and status 2.
     */
    override fun onError(code: Int, error: String, apiUrl: String) {
        isSubmitClicked = false
        response.value = ApiError(code, null, apiUrl, 2, "")
    }
}
