/*
 * Turns each ApiError event from the OTP view model into effects on LoginOTPVerifyActivity,
 * dispatching on requestType and, for verify results, on code. A successful verify stores the
 * returned URL, tokens, login flag, photo limit and optional member details in preferences,
 * refreshes the web cache, logs the event and opens the home screen as a new task; failures and
 * resend results become toasts. It reads the activity's mProgressDialog and mViewModel, so it must
 * only be invoked after onCreate has set them.
 */
package nortetor.app.view.login

import android.content.Intent
import android.widget.Toast

import nortetor.app.R
import nortetor.app.common.AppUtils.AppHelper
import nortetor.app.model.AppPreferences.PreferencesProvider
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiError
import nortetor.app.model.entity.BaseResponse
import nortetor.app.model.entity.OTPVerifyParser
import nortetor.app.view.HomeScreenActivity

import retrofit2.Response

internal class OtpResponseHandler(private val activity: LoginOTPVerifyActivity) : Function1<ApiError?, Unit> {

    override fun invoke(p1: ApiError?) {
        if (p1 is ApiError) {
            val requestType: Int = p1.requestType
            val response:Response<*>? = p1.response
            // A null event, or a requestType other than 1, 3 or 4, does nothing.
            when (requestType) {
                REQUEST_OTP_VERIFY -> {
                    // The dialog is dismissed for every verify result before the code is examined;
                    // a code other than 2 or 3 does nothing further.
                    activity.mProgressDialog.dismiss()
                    val statusCode = p1.code
                    if (statusCode == VERIFY_VALID_MOBILE_C0DE) {
                        val i = ApiClient
                        // response must be non-null here, since the !! throws otherwise.
                        val ci = i.parseBody(response!!,OTPVerifyParser::class.java)
                        // A body with RESPONSECODE 1 and ERRCODE 0 but a MSG other than success,
                        // in any letter case, leaves the screen unchanged with no toast; any other
                        // body, or one that fails to parse, shows the wrong-OTP toast.
                        if(ci != null && ci.RESPONSECODE == 1 && ci.ERRCODE == 0) {
                            if (ci.RESPONSE.MSG.equals("success", ignoreCase = true)) {
                                PreferencesProvider.getInstance(activity).putPreference(
                                    2, ci.RESPONSE.WEBVIEWURL, "WebViewUrl"
                                )
                                PreferencesProvider.getInstance(activity)
                                    .putPreference(1, true, "LoggedIn")
                                PreferencesProvider.getInstance(activity.getApplicationContext())
                                    .putPreference(2, ci.RTN, "RTN")
                                PreferencesProvider.getInstance(activity.getApplicationContext())
                                    .putPreference(2, ci.ATN, "ATN")
                                // A MAXPHOTOADD that toInt cannot parse falls back to 10; for
                                // example 25 is stored as 25, while abc stores 10.
                                try {
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        1, ci.RESPONSE.MAXPHOTOADD.toInt(),
                                        "MaximumPhotoCount"
                                    )
                                } catch (ex: Exception) {
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        1,
                                        10, "MaximumPhotoCount"
                                    )
                                }
                                AppHelper.updateWebAppsCache(activity.getApplicationContext(), ci.RESPONSE.COOKIERESET)
                                // Member details are optional; when absent, none of the seven
                                // member preferences is written.
                                if (ci.RESPONSE.GLASSBOXEMEMBERINFO != null) {
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        2,
                                        ci.RESPONSE.GLASSBOXEMEMBERINFO.AGE, "MemberAge"
                                    )
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        2,
                                        ci.RESPONSE.GLASSBOXEMEMBERINFO.RESIDENTIAL,
                                        "MemberResidential"
                                    )
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        2,
                                        ci.RESPONSE.GLASSBOXEMEMBERINFO.PROFILECREATEDBY,
                                        "MemberProfileCreatedBy"
                                    )
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        2,
                                        ci.RESPONSE.GLASSBOXEMEMBERINFO.MEMBERSINCEDAY,
                                        "MemberSinceDay"
                                    )
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        2,
                                        ci.RESPONSE.GLASSBOXEMEMBERINFO.PROFILEFROM,
                                        "MemberProfileFrom"
                                    )
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        2,
                                        ci.RESPONSE.GLASSBOXEMEMBERINFO.MEMBERSHIPTYPE,
                                        "MembershipType"
                                    )
                                    PreferencesProvider.getInstance(activity).putPreference(
                                        2,
                                        ci.RESPONSE.GLASSBOXEMEMBERINFO.GENDER, "MemberGender"
                                    )
                                }
                                AppHelper.trackLoginEvent(activity, "3")
                                val i1 = Intent(activity, HomeScreenActivity::class.java)
                                // NEW_TASK with CLEAR_TASK clears the existing task, so the home
                                // screen becomes its root and Back cannot return to the OTP
                                // screen.
                                i1.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                                )
                                activity.startActivity(i1)
                            }

                        }else {
                            Toast.makeText(activity, AppHelper
                                .toSpannedHtml(activity.getString(R.string.enter_correct_otp)), Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else if (statusCode == RESEND_OTP_CODE) {
                        val i = ApiClient
                        // A parsed success toasts otp_sent_again; otherwise the server's MESSAGE
                        // is shown, which is null if the body did not parse.
                        val result = i.parseBody(response!!, BaseResponse::class.java)
                        if (result != null && result.RESPONSECODE == 1 && result.ERRCODE == 0) {
                            Toast.makeText(activity, AppHelper
                                .toSpannedHtml(activity.getString(R.string.otp_sent_again)), Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            Toast.makeText(activity, AppHelper.toSpannedHtml(result?.MESSAGE), Toast.LENGTH_SHORT)
                                .show()
                        }
                    }


                }

                REQUEST_GETOTP -> {
                    // The dialog is shown only after the user has submitted, and the isShowing
                    // check avoids showing it twice.
                    if (activity.mViewModel.isSubmitClicked) {
                        if (!activity.mProgressDialog.isShowing()) activity.mProgressDialog.show()
                    }
                }

                ERROR_MESSAGE -> {
                    // Shows the event's error text as a short HTML-rendered toast.
                    Toast.makeText(activity, AppHelper.toSpannedHtml(p1.error), Toast.LENGTH_SHORT)
                        .show()
                }

            }
        }
    }

    /**
     * REQUEST_GETOTP and RESEND_OTP_CODE share the value 3 but are compared with different fields,
     * requestType and code, so they do not clash.
     */
    private companion object {
        private const val REQUEST_OTP_VERIFY = 1
        private const val REQUEST_GETOTP = 3
        private const val ERROR_MESSAGE = 4

        private const val VERIFY_VALID_MOBILE_C0DE = 2
        private const val RESEND_OTP_CODE = 3
    }

}
