/*
 * Backs the splash screen by sending deep-link, session-recording, logout and auto-login requests
 * through ApiClient, with itself as the response listener. Results reach observers through
 * responseLiveData as ApiError values. The fourth argument marks the state: 3 when auto-login
 * starts, 1 on a response and 2 on a failure. Logout also wipes the stored preferences, keeping
 * only three values. getNewRTN sends auto-login again after blanking the stored ATN.
 */
package nortetor.app.viewmodel

import android.os.Handler
import android.provider.Settings
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import nortetor.app.StringResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiError
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.api.ApiResponseListener
import nortetor.app.view.SplashScreenActivity
import retrofit2.Response

class SplashViewModel(private val activity: SplashScreenActivity) : AndroidViewModel(activity.application), ApiResponseListener {

    val responseLiveData: MutableLiveData<ApiError> = MutableLiveData()
    /**
     * Null when ApiClient has no Retrofit instance; the ?.let calls below then enqueue nothing.
     */
    private val apiInterface: ApiInterface? = ApiClient.getInstance().getRetrofit()?.create(ApiInterface::class.java)

    /**
     * getNewRTN sends this as MSGTYPE through toString, so a null value is sent as the text
     * "null".
     */
    var statusCode: Int? = 0
    var retryCount: Int? = 0
    /**
     * autoLogin reads senderId and commonData and adds each one only when it holds a value.
     */
    var senderId: String? = ""
    var registerId: String? = ""
    var deviceId: String? = ""
    var commonData: String? = ""

    fun openDeepLink(urlData: String) {
        var url: String
        // Adds APPTYPE=116 as one more query parameter: "a/b?x=1" becomes "a/b?x=1&APPTYPE=116"
        // and "a/b" becomes "a/b?APPTYPE=116". A "?" anywhere in the text counts.
        if (urlData.contains("?")) {
            url = urlData + "&APPTYPE=116"
        } else {
            url = urlData + "?APPTYPE=116"
        }

        // When offline, nothing is sent and only a short toast is shown, so observers get no
        // ApiError.
        if (AppUtils.AppHelper.isNetworkConnected(activity)) {
            apiInterface?.deepLinkAPI(url)?.let {
                ApiClient.enqueueWithLogging(
                        it,
                        this,
                        12,
                        activity
                )
            }
        } else {
            Toast.makeText(
                    activity,
                    AppUtils.AppHelper.toSpannedHtml(activity.getString(StringResourceIds.no_network_error)),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    /** Asks the server whether the session-recording SDK runs, and where it reports (request type 14, which the client does not read as a BaseResponse). */
    fun getGlassbox() {
        apiInterface?.getGlassbox(AppUtils.AppHelper.getDefaultParams(activity))?.let {
            ApiClient.enqueueWithLogging(it, this, 14, activity)
        }
    }

    fun logout() {
        // RTN and ATN are read here, before the wipe below, so the logout request still carries
        // them.
        val params = AppUtils.AppHelper.getDefaultParams(activity)
        AppPreferences.PreferencesProvider.getInstance(activity)
        params.put("ID", AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "MatriId").toString())
        AppPreferences.PreferencesProvider.getInstance(activity)
        params.put("RTN", AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "RTN").toString())
        AppPreferences.PreferencesProvider.getInstance(activity)
        params.put("ATN", AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "ATN").toString())
        // The request is only enqueued; the preferences are cleared straight after, without
        // waiting for its response.
        apiInterface!!.performLogout(params)?.let {
            ApiClient.enqueueWithLogging(
                    it,
                    this,
                    5,
                    activity
            )
        }

        // Keep the mobile number, language and FCM token across the preference wipe
        AppPreferences.PreferencesProvider.getInstance(activity)
        // These values are read before clear() so that they can be written back after it.
        val getMobileNo = AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "MobileNo") as String?
        AppPreferences.PreferencesProvider.getInstance(activity)
        val getAppLanguage = AppPreferences.PreferencesProvider.getInstance(activity).getPreference("tm", "AppLanguage") as String?
        val getFcmToken = AppUtils.AppHelper.getFcmToken(activity)
        AppPreferences.PreferencesProvider.getInstance(activity)
        AppPreferences.PreferencesProvider.getEditor().clear()
        AppPreferences.PreferencesProvider.getEditor().apply()
        AppPreferences.PreferencesProvider.getInstance(activity)
        // A missing mobile number, language or FCM token is written back as "".
        AppPreferences.PreferencesProvider.getInstance(activity).putPreference(2, getMobileNo ?: "", "MobileNo")
        AppPreferences.PreferencesProvider.getInstance(activity)
        AppPreferences.PreferencesProvider.getInstance(activity).putPreference(2, getAppLanguage ?: "", "AppLanguage")
        AppPreferences.PreferencesProvider.getInstance(activity)
        AppPreferences.PreferencesProvider.getInstance(activity).putPreference(2, getFcmToken ?: "", "FCMToken")
        AppUtils.webAppsCacheChanged = false
    }


    fun autoLogin(id: String, msgType: String?) {
        if (AppUtils.AppHelper.isNetworkConnected(activity)) {
            val params = AppUtils.AppHelper.getDefaultParams(activity)
            params.put("ID", id)
            AppPreferences.PreferencesProvider.getInstance(activity)
            params.put("RTN", AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "RTN").toString())
            AppPreferences.PreferencesProvider.getInstance(activity)
            params.put("ATN", AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "ATN").toString())
            params.put("MSGTYPE", msgType)
            params.put("DEVICEDETAIL", AppUtils.AppHelper.getDeviceInfo(activity))
            params.put("APPVERSION", AppUtils.AppHelper.getAppVersion(activity))
            params.put("REGISTERID", AppUtils.AppHelper.getFcmToken(activity))
            params.put("DEVICEID", Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID))
            // SENDERID is added only when senderId is not blank after trimming. COMMONDATA is
            // skipped only when commonData is null or empty, so a value of "  " is still sent.
            if (senderId != null && senderId?.trim() != "") params.put("SENDERID", senderId)
            if (commonData != null && commonData != "") params.put("COMMONDATA", commonData)
            AppPreferences.PreferencesProvider.getInstance(activity)
            params.put("MCODE", AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", AppUtils.countryCodeKey).toString())

            // Set before the request is enqueued, marking for observers that auto-login has
            // started.
            responseLiveData.value = ApiError(0, null, "", 3, "")
            apiInterface?.performAutoLogin(params)?.let {
                ApiClient.enqueueWithLogging(
                        it,
                        this,
                        4,
                        activity
                )
            }
        } else {
            // When offline, no request is sent and no ApiError is posted; instead internetHandler
            // runs after 500 ms, on the looper of the thread that called autoLogin.
            Handler().postDelayed(
                    {
                        AppUtils.AppHelper.internetHandler(activity)
                    },
                    500
            )
        }
    }


    /**
     * ERRCODE 61 (ResponseHandler): the stored ATN is stale. Auto-login is sent again with the RTN
     * alone, which the server answers with a new RTN/ATN pair.
     */
    fun getNewRTN() {
        // ATN is blanked first because autoLogin reads it from preferences. The request then
        // carries the stored MatriId as ID, the stored RTN, an empty ATN and statusCode as
        // MSGTYPE.
        AppPreferences.PreferencesProvider.getInstance(activity).putPreference(2, "", "ATN")
        autoLogin(AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "MatriId").toString(), statusCode.toString())
    }

    override fun onSuccess(code: Int, response: Response<*>, apiurl: String) {
        // Status 1 marks a received response; the Response itself is passed on for observers to
        // read.
        responseLiveData.value = ApiError(code, response, apiurl, 1, "")
    }

    override fun onError(code: Int, error: String, apiurl: String) {
        // Status 2 marks a failure; the error text is not copied into the ApiError.
        responseLiveData.value = ApiError(code, null, apiurl, 2, "")
    }
}
