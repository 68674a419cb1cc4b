/*
 * Routes API results for the splash screen. Each ApiError value posted by the splash view model is
 * sorted by requestType and code, parsed into a response type, and turned into stored preferences,
 * view-model calls or a move to the next screen. For requestType 1, code 4 handles auto-login,
 * code 12 a deep-link lookup, code 5 a choice between login and language screens, and code 14 a
 * reporting-agent flag. Results with requestType 2 fall back to login or language selection. It
 * shares state with SplashScreenActivity both ways: it reads push extras and retry counters from
 * the activity and its view model, and writes deactivation messages onto the activity for the
 * code-5 branch to read later.
 */
package nortetor.app.view

import android.content.Intent
import android.os.Handler
import android.util.Log
import com.soltefen.mobile.Agent
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiError
import nortetor.app.model.entity.AutoLoginParser
import nortetor.app.model.entity.DeepLinkResponse
import nortetor.app.model.entity.GlassBoxFlagResponse
import nortetor.app.view.login.LoginActivity

/**
 * Implemented as a plain one-argument function so ObserverWrapper can hold it and compare wrappers
 * by this instance; it keeps the activity it navigates from.
 */
class ResponseHandler(private val mActivity: SplashScreenActivity) : Function1<Any?, Unit> {
    override fun invoke(o: Any?) {
        // The cast accepts null, which is ignored below, but any value that is not an ApiError
        // throws ClassCastException.
        val model = o as ApiError?
        if (model != null && model.requestType == 1) {
            val responseError = model.response

            // Auto-login succeeds only with RESPONSECODE 1 and ERRCODE 0; the tokens, web URL and
            // member details are then stored before HomeScreenActivity opens and the splash
            // finishes.
            if (model.code == 4) {
                val response: AutoLoginParser? =
                    ApiClient.parseBody(responseError!!, AutoLoginParser::class.java)
                if (response != null && response.RESPONSECODE == 1 && response.ERRCODE == 0) {
                    AppPreferences.PreferencesProvider.getInstance(mActivity.applicationContext)
                        .putPreference(2, response.RTN, "RTN")
                    AppPreferences.PreferencesProvider.getInstance(mActivity.applicationContext)
                        .putPreference(2, response.ATN, "ATN")
                    AppPreferences.PreferencesProvider.getInstance(mActivity)
                        .putPreference(2, response.RESPONSE!!.WEBVIEWURL, "WebViewUrl")
                    AppPreferences.PreferencesProvider.getInstance(mActivity)
                        .putPreference(2, response.RESPONSE!!.GLASSBOXENABLE, "0")
                    // A missing or non-numeric MAXPHOTOADD makes parseInt throw, so
                    // MaximumPhotoCount falls back to 10; for example "25" is stored as 25.
                    try {
                        val maximumPhotoCount: Int = Integer.parseInt(response.RESPONSE?.MAXPHOTOADD)
                        AppPreferences.PreferencesProvider.getInstance(mActivity)
                            .putPreference(1, maximumPhotoCount, "MaximumPhotoCount")
                    } catch (e: Exception) {
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(
                            1, 10, "MaximumPhotoCount"
                        )
                    }
                    // Member fields are written only when the nested member-info object is
                    // present; otherwise values stored earlier stay as they were.
                    if(response.RESPONSE?.GLASSBOXEMEMBERINFO!=null){
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(2,response.RESPONSE?.GLASSBOXEMEMBERINFO!!.AGE, "MemberAge")
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(2,response.RESPONSE?.GLASSBOXEMEMBERINFO!!.RESIDENTIAL, "MemberResidential")
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(2,response.RESPONSE?.GLASSBOXEMEMBERINFO!!.PROFILECREATEDBY, "MemberProfileCreatedBy")
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(2,response.RESPONSE?.GLASSBOXEMEMBERINFO!!.MEMBERSINCEDAY, "MemberSinceDay")
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(2,response.RESPONSE?.GLASSBOXEMEMBERINFO!!.PROFILEFROM, "MemberProfileFrom")
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(2,response.RESPONSE?.GLASSBOXEMEMBERINFO!!.MEMBERSHIPTYPE, "MembershipType")
                        AppPreferences.PreferencesProvider.getInstance(mActivity).putPreference(2,response.RESPONSE?.GLASSBOXEMEMBERINFO!!.GENDER, "MemberGender")
                    }
                    val isNewUser = AppPreferences.PreferencesProvider.getInstance(mActivity.applicationContext)
                        .getPreference("0", "0")!!
                    // This is the same stored value SplashScreenActivity checks before calling
                    // getGlassbox; only "1" records the login event.
                    if (isNewUser == "1") {
                        AppUtils.AppHelper.trackLoginEvent(mActivity, "3")
                    }
                    AppUtils.AppHelper.updateWebAppsCache(mActivity.applicationContext, response.RESPONSE!!.COOKIERESET)
                    val intent = Intent(mActivity.applicationContext, HomeScreenActivity::class.java)
                    intent.putExtra("FirebaseAction", mActivity.mViewModel.registerId)
                    // Push extras are forwarded only when statusCode is null or nonzero. A push
                    // launch without a MessageType extra sets statusCode to DEFAULT_INT 0 in
                    // SplashScreenActivity, so none of these extras are added for it.
                    if (mActivity.mViewModel.statusCode == null || mActivity.mViewModel.statusCode != 0) {
                        intent.putExtra("WebviewNotification", response.RESPONSE!!.WEBVIEWNOTIFICATION)
                        intent.putExtra("MessageType", mActivity.mViewModel.statusCode)
                        intent.putExtra("KeyUniqueId", mActivity.mViewModel.retryCount)
                        intent.putExtra("CustomerSupportNo", mActivity
                                .mViewModel.deviceId)
                        intent.putExtra(AppUtils.webUrlKey, mActivity.pushPayload)
                        intent.putExtra(AppUtils.pnLandingTypeKey, mActivity.pushType)
                    }
                    mActivity.startActivity(intent)
                    mActivity.finish()
                } else if (mActivity.retryCount < 2 && response != null && response.ERRCODE == 61) {
                    mActivity.retryCount++
                    Handler().postDelayed({ mActivity.mViewModel.getNewRTN() }, 500)
                } else {
                    // A deactivated profile (RESPONSECODE 2, ERRCODE 1, PROFILEDEACTIVATESTATUS
                    // "1") copies the message texts and contact numbers onto the activity before
                    // logout, because the code-5 branch reads them from there to fill the login
                    // intent. Any other failure goes straight to LoginActivity.
                    if (response != null && response.RESPONSECODE == 2 && response.ERRCODE == 1 && response
                            .RESPONSE!!
                            .PROFILEDEACTIVATESTATUS == "1"
                    ) {
                        mActivity.profileDeactivateStatus = response.RESPONSE!!.PROFILEDEACTIVATESTATUS
                        mActivity.msgTitle = response.RESPONSE!!.MSGERR.TITLE
                        mActivity.msgBody = response.RESPONSE!!.MSGERR.BODY
                        mActivity.msgCta = response.RESPONSE!!.MSGERR.CTA
                        mActivity.msgWcta = response.RESPONSE!!.MSGERR.WCTA
                        mActivity.callingNumber = response.RESPONSE!!.CALLINGNUMBER
                        mActivity.contactWtNumber = response.RESPONSE!!.CONTACTWTNUMBER
                        mActivity.mViewModel.logout()
                    } else {
                        mActivity.startActivity(Intent(mActivity.applicationContext, LoginActivity::class.java))
                        mActivity.finish()
                    }
                }
            } else if (model.code == 12) {
                val response: DeepLinkResponse =
                    ApiClient.parseBody(responseError!!, DeepLinkResponse::class.java)!!
                var matriId: String? = response.RESPONSE!!.ID
                // A non-empty MSGTYPE becomes the view model's statusCode, so it must be numeric
                // for toInt to succeed.
                val status = response.RESPONSE!!.MSGTYPE
                val commondata = response.RESPONSE!!.COMMONDATA
                if (status != null && !status.equals("")) {
                    mActivity.mViewModel.statusCode = status.toInt()
                    // For MSGTYPE "410" the link's ID is replaced with the stored MatriId, so the
                    // comparison below matches and auto-login runs; for example, ID "X1" with
                    // stored "Y2" still logs in as "Y2".
                    if (status.equals("410")) {
                        matriId = AppPreferences.PreferencesProvider.getInstance(mActivity).getPreference("", "MatriId").toString()
                    }
                }
                if (commondata != null && !commondata.equals("")) {
                    mActivity.mViewModel.commonData = commondata
                }
                Log.d("TAG", "update: id=$matriId"+"KEY_MATRI_ID"+AppPreferences.PreferencesProvider.getInstance(mActivity).getPreference("", "MatriId"))
                // Auto-login runs only when the link's ID equals the stored MatriId; a different
                // or null ID logs out instead.
                if (matriId.equals(AppPreferences.PreferencesProvider.getInstance(mActivity)
                        .getPreference("", "MatriId").toString())
                ) {
                    Log.d("TAG", "update: autologin")
                    mActivity.mViewModel.autoLogin(matriId.toString(), status)
                } else {
                    Log.d("TAG", "update: logout")
                    mActivity.mViewModel.logout()
                }
            } else if (model.code == 5) {
                // Users with a saved mobile number and app language go back to login
                if (AppPreferences.PreferencesProvider.getInstance(mActivity)
                        .getPreference("", "MobileNo").toString() != ""
                    && AppUtils.AppHelper.getAppLanguage(mActivity) != ""
                ) {
                    val intent = Intent(mActivity.applicationContext, LoginActivity::class.java)
                    // CLEAR_TASK with NEW_TASK clears the existing task, so LoginActivity starts a
                    // fresh one.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    // Deactivation details are added only when an earlier code-4 failure stored
                    // status "1" on the activity.
                    if (mActivity.profileDeactivateStatus == "1") {
                        intent.putExtra("Title", mActivity.msgTitle)
                        intent.putExtra("Body", mActivity.msgBody)
                        intent.putExtra("Cta", mActivity.msgCta)
                        intent.putExtra("Wcta", mActivity.msgWcta)
                        intent.putExtra("ProfileActivateStatus", mActivity.profileDeactivateStatus)
                        intent.putExtra("CallNum", mActivity.callingNumber)
                        intent.putExtra("WhastappNum",mActivity.contactWtNumber)
                    }
                    mActivity.startActivity(intent)
                    mActivity.finish()
                } else {
                    // Without a saved mobile number or app language, the Language flag is set to
                    // true before the language screen opens.
                    AppPreferences.PreferencesProvider.getInstance(mActivity.applicationContext)
                        .putPreference(2, true, "Language")
                    mActivity.startActivity(Intent(mActivity.applicationContext, LanguageWebViewActivity::class.java))
                    mActivity.finish()
                }
            } else if (model.code == 14) {
                val glassbox = ApiClient.parseBody(responseError!!, GlassBoxFlagResponse::class.java)?.RESPONSE
                // The agent starts only when GLASSBOXFLAG is 1 and both REPORTURL and APPID are
                // present; a null parsed response or any other value does nothing.
                if (glassbox != null && glassbox.GLASSBOXFLAG == 1 && glassbox.REPORTURL != null && glassbox.APPID != null) {
                    Agent.start(mActivity.application, glassbox.REPORTURL, glassbox.APPID)
                }
            }
        } else if (model != null && model.requestType == 2 && model.code != 14) {
            if (AppPreferences.PreferencesProvider.getInstance(mActivity)
                    .getPreference("", "MobileNo").toString() != ""
                && AppUtils.AppHelper.getAppLanguage(mActivity) != ""
            ) {
                mActivity.startActivity(Intent(mActivity.applicationContext, LoginActivity::class.java))
            } else {
                AppPreferences.PreferencesProvider.getInstance(mActivity.applicationContext)
                    .putPreference(2, true, "Language")
                mActivity.startActivity(Intent(mActivity.applicationContext, LanguageWebViewActivity::class.java))
            }
            mActivity.finish()
        }
    }
}
