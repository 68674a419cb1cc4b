/*
 * Runs the launch screen. It sets up a transparent status bar, connects the view model's responses
 * to ResponseHandler, records crash and push-notification data from the launch intent, and after a
 * short delay picks the next step. Logged-in users go through handleDeepLink, which asks the view
 * model to auto-login or open a deep link; ResponseHandler then navigates on the reply. Users who
 * are not logged in are sent straight to a push landing page, a deep link or the screen chosen by
 * routeWithoutLogin. Public fields such as retryCount, pushType, pushPayload and the deactivation
 * messages are shared with ResponseHandler, which reads and writes them.
 */
package nortetor.app.view

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import nortetor.app.LayoutRes
import nortetor.app.common.AppUtils
import nortetor.app.common.CrashReporter
import nortetor.app.common.FcmTokenListener
import nortetor.app.databinding.RetryBaseBinding
import nortetor.app.model.AppPreferences
import nortetor.app.view.login.LoginActivity
import nortetor.app.viewmodel.SplashViewModel

class SplashScreenActivity : BaseActivity() {
    lateinit var mBinding: RetryBaseBinding
    lateinit var mViewModel: SplashViewModel
    var deepLinkUri: Uri? = null
    /**
     * Counts ERRCODE 61 retries made by ResponseHandler, which stops retrying once this reaches 2;
     * it is separate from mViewModel.retryCount, which holds the KeyUniqueId extra.
     */
    var retryCount = 0
    /**
     * Set from push extras in onCreate; 10, 11 and 15 select a landing handler for users who are
     * not logged in, and both values are forwarded to HomeScreenActivity after auto-login.
     */
    var pushType = 0
    var pushPayload = ""
    /**
     * Filled by ResponseHandler when auto-login reports a deactivated profile; these fields are
     * copied into the LoginActivity intent only while this equals "1".
     */
    var profileDeactivateStatus = ""
    var msgTitle = ""
    var msgBody = ""
    var msgCta = ""
    var msgWcta = ""
    var callingNumber = ""
    var contactWtNumber = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Status-bar setup is best effort: any exception is ignored so the layout is still set.
        try {
            // Below LOLLIPOP_MR1 the status bar is made translucent; from LOLLIPOP_MR1 on, the
            // layout extends under it, translucency is turned off and the bar colour is
            // transparent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                setStatusBarTranslucent(this@SplashScreenActivity, true)
            }
            val w = window
            val decor = window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                decor.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                setStatusBarTranslucent(this@SplashScreenActivity, false)
                w.statusBarColor = Color.TRANSPARENT
            }
        } catch (ignore: java.lang.Exception) {
        }
        mBinding = DataBindingUtil.setContentView(this, LayoutRes.activity_splash)
        Log.d("BranchName", "ColorCodeChange-Android12Migeration")
        mViewModel = SplashViewModel(this)
        // Each value the view model posts to responseLiveData goes through ResponseHandler while
        // this activity is at least started, so all navigation after a request happens there.
        mViewModel.responseLiveData.observe(
            this, ObserverWrapper(
                ResponseHandler(this)
            )
        )
        // Runs only when the stored "0" preference is "1", the same check ResponseHandler uses for
        // the login event.
        if (AppPreferences.PreferencesProvider.getInstance(this).getPreference("0", "0") == "1") {
            mViewModel.getGlassbox()
        }
        // A FromCrash launch must also carry a Throwable under "Exception", since that extra is
        // cast without a null check. The custom key is a prefix plus mCrashReporter.matriId with
        // an empty value, and any failure while reporting is only printed.
        val fromCrash = intent?.getBooleanExtra("FromCrash", false)!!
        if (fromCrash) {
            val throwable = intent?.extras?.get("Exception") as Throwable
            val mCrashReporter =
                CrashReporter.getInstance(applicationContext)
            val crashSource = intArrayOf(1)
            try {
                mCrashReporter.setCrashKeys()
                if (crashSource[0] == 1) {
                    FirebaseCrashlytics.getInstance().setCustomKey("BMCRASH##" + mCrashReporter.matriId, "")
                }
                if (crashSource[0] == 2) {
                    FirebaseCrashlytics.getInstance().setCustomKey("BMREDIRECTSPLASH1##" + mCrashReporter.matriId, "")
                }
                if (crashSource[0] == 3) {
                    FirebaseCrashlytics.getInstance().setCustomKey("BMREDIRECTSPLASH2##" + mCrashReporter.matriId, "")
                }
                FirebaseCrashlytics.getInstance().recordException(throwable)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val fromPushNotify = intent?.getBooleanExtra("FromPushNotify", false)!!
        if (fromPushNotify) {
            AppUtils.fromPushNotification = true
            val notificationManager: NotificationManager
            // -1 means there is no KeyUniqueId extra, so there is no notification to cancel.
            val notifyId = intent.getIntExtra("KeyUniqueId", -1)
            if (notifyId != -1) {
                notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(notifyId)
            }
            // These extras are kept on the view model and passed on by ResponseHandler. A missing
            // MessageType gives statusCode DEFAULT_INT 0, which makes ResponseHandler skip the
            // push extras when it opens HomeScreenActivity.
            mViewModel.retryCount = if (intent != null) intent.getIntExtra("KeyUniqueId", DEFAULT_INT) else null
            mViewModel.statusCode = if (intent != null) intent.getIntExtra("MessageType", DEFAULT_INT) else null
            mViewModel.senderId =
                if (intent != null) intent.getStringExtra("SenderId") else null
            mViewModel.registerId =
                if (intent != null) intent.getStringExtra("FirebaseAction") else null
            mViewModel.deviceId =
                if (intent != null) intent.getStringExtra("CustomerSupportNo") else null
            pushType = (if (intent != null) intent.getIntExtra(AppUtils.pnLandingTypeKey, DEFAULT_INT) else null)!!
            // A missing web URL extra becomes the text "null", because toString is called on the
            // nullable result.
            pushPayload = (if (intent != null) intent.getStringExtra(AppUtils.webUrlKey) else null).toString()
        }
        // The cancelNotification broadcast is limited to this app's own package.
        val stopService = intent.getBooleanExtra("StopService", false)
        if (stopService) {
            val broadcastIntent = Intent("cancelNotification")
            broadcastIntent.setPackage(packageName)
            sendBroadcast(broadcastIntent)
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener(
            FcmTokenListener(
                this,
                1
            )
        )
        // LoggedIn counts as true only when the stored value is non-null and true; it is cast to
        // Boolean, so a stored value of another type throws.
        val isloggedin =
            AppPreferences.PreferencesProvider.getInstance(this).getPreference(false, "LoggedIn") != null && AppPreferences.PreferencesProvider.getInstance(
                this
            ).getPreference(
                false,
                "LoggedIn"
            ) as Boolean
        // Logged-in path: the progress bar is hidden, and after 2 s, if online, handleDeepLink
        // runs in both branches because it reads intent.data itself. When offline, the two
        // no-internet messages show and the screen waits for the retry text.
        if (isloggedin) {
            mBinding.progressBar.visibility = View.GONE
            Handler().postDelayed(Runnable {
                if (AppUtils.AppHelper.isNetworkConnected(this@SplashScreenActivity)) {
                    if (getIntent().data == null) {
                        handleDeepLink()
                    } else {
                        deepLinkUri = getIntent().data
                        handleDeepLink()
                    }
                } else {
                    Toast.makeText(this, AppUtils.AppHelper
                            .getDeviceLocalizedString(this@SplashScreenActivity, AppConstant.CHECK_INTERNET), Toast.LENGTH_SHORT)
                        .show()
                    AppUtils.AppHelper.showNoInternetToast(this)
                }
            }, 2000L)
        } else {
            AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference(false, "Language") as Boolean    //Checking if the language is selected
            Handler().postDelayed( {
                if (AppUtils.AppHelper.isNetworkConnected(this)) {
                    // Push types 10, 11 and 15 open the web push view, an external link or an
                    // in-app link with pushPayload and close the splash without any login check.
                    // Other launches fall through to routeWithoutLogin or, when the intent has
                    // data, to handleDeepLink.
                    if (pushType == 10 || pushType == 11 || pushType == 15) {
                        if (pushType == 10) {
                            AppUtils.AppHelper.launchWebPushUsingWebView(
                                this@SplashScreenActivity,
                                null,
                                pushPayload
                            )
                        } else if (pushType == 11) {
                            AppUtils.AppHelper.dispatchExternalLink(
                                this@SplashScreenActivity,
                                pushPayload
                            )
                        } else if (pushType == 15) {
                            AppUtils.AppHelper.dispatchInAppLink(
                                payload = pushPayload,
                                context = this@SplashScreenActivity,
                                pnLandingTriggerFromSplash = true
                            )
                        }
                        finish()
                    } else if (intent.data == null) {

                        routeWithoutLogin()
                    } else {
                        deepLinkUri = intent.data
                        handleDeepLink()
                    }
                } else {
                    Toast.makeText(this, AppUtils.AppHelper
                            .getDeviceLocalizedString(this@SplashScreenActivity, AppConstant.CHECK_INTERNET),
                        Toast.LENGTH_SHORT
                    ).show()
                    AppUtils.AppHelper.showNoInternetToast(this)
                }
            }, 2500L)
        }
        // Retry always goes through handleDeepLink, also for users who are not logged in.
        mBinding.retryText.setOnClickListener(View.OnClickListener {
            if (AppUtils.AppHelper.isNetworkConnected(this@SplashScreenActivity)) {
                handleDeepLink()
            } else {
                Toast.makeText(
                    this@SplashScreenActivity,
                    AppUtils.AppHelper
                        .getDeviceLocalizedString(
                            this@SplashScreenActivity,
                            AppConstant.CHECK_INTERNET
                        ),
                    Toast.LENGTH_SHORT
                ).show()
                AppUtils.AppHelper.showNoInternetToast(this@SplashScreenActivity)
            }
        })
    }

    fun handleDeepLink() {
        try {
            deepLinkUri = intent.data
            if (deepLinkUri != null) {
                val url = deepLinkUri.toString().split("/").toTypedArray()
                if (url[2].contains("app.deeplink.example")) {
                    mViewModel.autoLogin(
                        AppPreferences.PreferencesProvider.getInstance(this@SplashScreenActivity).getPreference(
                            "", "MatriId"
                        ).toString(),
                        mViewModel.statusCode.toString()
                    )
                } else {
                    val str = deepLinkUri.toString().substring(
                        deepLinkUri.toString().indexOf('/') + 2
                    )
                    val url1 = str.substring(str.indexOf('/') + 1)
                    mViewModel.openDeepLink(url1)
                }
            } else {
                mViewModel.autoLogin(
                    AppPreferences.PreferencesProvider.getInstance(this@SplashScreenActivity).getPreference(
                        "", "MatriId"
                    ).toString(),
                    mViewModel.statusCode.toString()
                )
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Not logged in and no deep link: picks the next screen from the stored mobile number, app
     * language and ForRegistration.
     */
    fun routeWithoutLogin() {
        val activity = this
        AppPreferences.PreferencesProvider.getInstance(activity)
        if (AppPreferences.PreferencesProvider.getInstance(activity).getPreference("", "MobileNo").toString() != ""
            && AppUtils.AppHelper.getAppLanguage(activity) != ""
        ) {
            val applicationContext: Context = activity.applicationContext
            AppPreferences.PreferencesProvider.getInstance(applicationContext)
            // ForRegistration true sends the user straight to HomeScreenActivity with no
            // auto-login request; the stored value is cast to Boolean.
            val forRegistration = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference(false, "ForRegistration") as Boolean
            if (forRegistration) {
                activity.startActivity(Intent(activity.applicationContext, HomeScreenActivity::class.java))
                activity.finish()
            } else {
                activity.startActivity(Intent(activity.applicationContext, LoginActivity::class.java))
                activity.finish()
            }
        } else {
            val applicationContext: Context = activity.applicationContext
            AppPreferences.PreferencesProvider.getInstance(applicationContext)
            // Here the stored AppLanguage preference is read directly: a non-empty value goes to
            // login, an empty one to the language screen.
            val appLanguage = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference("", "AppLanguage") as String
            if (appLanguage != "") {
                activity.startActivity(Intent(activity.applicationContext, LoginActivity::class.java))
                activity.finish()
            } else {
                activity.startActivity(Intent(activity.applicationContext, LanguageWebViewActivity::class.java))
                activity.finish()
            }
        }
    }

    companion object {
        /**
         * Fallback for integer push extras; as a MessageType value it is the 0 that
         * ResponseHandler treats as no push data to forward.
         */
        const val DEFAULT_INT = 0
    }
}
