/*
 * Asks the server to send a login OTP to the entered mobile number and reports progress through
 * the response LiveData. requestOtp checks the network connection, the number and isOtpEnabled,
 * then posts status 3 and enqueues the call with this object as the listener. onSuccess posts
 * status 1 and onError posts status 2. Offline use and a disabled OTP are handled directly on the
 * activity instead of through the LiveData.
 */
package nortetor.app.viewmodel.login

import android.widget.Toast
import androidx.databinding.ObservableField
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import nortetor.app.R
import nortetor.app.common.AppUtils
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiError
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.api.ApiResponseListener
import nortetor.app.model.entity.GetOTPParser
import nortetor.app.view.login.LoginActivity
import retrofit2.Call
import retrofit2.Response

class LoginViewModel(val activity: LoginActivity) : AndroidViewModel(activity.application), ApiResponseListener {
    val response = MutableLiveData<ApiError>()
    val mobileNumber: ObservableField<String> = ObservableField()
    val countryCode: ObservableField<String> = ObservableField()
    var lisRequesting = false
    /**
     * Set at the start of every requestOtp call, whether or not a request is actually sent, and
     * never cleared here.
     */
    var submitClicked = false
    /**
     * Must be true for a request to go out. When it is false, requestOtp only shows the activity's
     * invalid-number state.
     */
    var isOtpEnabled = false
    val apiInterface: ApiInterface?

    init {
        val mRetrofit = ApiClient.getInstance().getRetrofit()
        if (mRetrofit != null)
            apiInterface = mRetrofit.create(ApiInterface::class.java!!)
        else
            apiInterface = null
    }

    fun requestOtp() {
        submitClicked = true
        if (AppUtils.AppHelper.isNetworkConnected(activity) == true) {
            // A null or empty number ends the method silently, with no LiveData value and no
            // activity call.
            if (mobileNumber.get() != null && mobileNumber.get() != "") {
                if (isOtpEnabled) {
                    val params = AppUtils.AppHelper.getDefaultParams(activity)
                    params.put("MOBILENO", mobileNumber.get())
                    // The country code is read from the activity, not from countryCode.
                    params.put("MCODE", activity.countryCode.toString())
                    // Cleared in onSuccess and onError, so it marks an outstanding OTP request.
                    lisRequesting = true
                    response.value = ApiError(0, null, "", 3, "")
                    val responseCall: Call<GetOTPParser>? = apiInterface?.getLoginOTP(params)
                    if (responseCall != null)
                        ApiClient.enqueueWithLogging(responseCall, this, 1, activity)
                } else {
                    activity.showInvalidMobileState()
                }
            }
        } else {
            // Offline, the string resource is converted as HTML and shown as a short Toast.
            // Nothing is posted to response.
            Toast.makeText(activity, AppUtils.AppHelper.toSpannedHtml(activity.getString(R.string.check_network_connection)), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSuccess(code: Int, response: Response<*>, apiUrl: String) {
        lisRequesting = false
        this.response.value = ApiError(code, response, apiUrl, 1, "")
    }

    override fun onError(code: Int, error: String, apiUrl: String) {
        lisRequesting = false
        // The error text is not passed on. Observers get only the code, the URL and status 2.
        response.value = ApiError(code, null, apiUrl, 2, "")
    }
}
