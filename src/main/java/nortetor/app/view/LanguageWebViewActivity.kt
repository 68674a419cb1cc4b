/*
 * Hosts a web page where the user picks the app language, and reacts to JSON messages that the
 * page's script sends back. onCreate configures the WebView and stores the activity in
 * currentActivity. It then registers WebAppBridge under the name "onWebAppsClick" and loads
 * webUrl. Apart from redirects, every navigation is replaced by a fresh load of webUrl. The bridge
 * reaches the activity only through ActivityHolder. It logs screen views to Firebase Analytics or,
 * on a language change, saves the choice and restarts LoginActivity in a new task. A page load
 * error also restarts LoginActivity.
 */
package nortetor.app.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.databinding.DataBindingUtil

import com.soltefen.mobile.c_2
import com.google.firebase.analytics.FirebaseAnalytics

import nortetor.app.LayoutRes
import nortetor.app.StringResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.databinding.WebLoaderBaseBinding
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.view.login.LoginActivity

import org.json.JSONObject

class LanguageWebViewActivity : BaseActivity() {

    /**
     * Assigned in onCreate; being lateinit, any read before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: WebLoaderBaseBinding



    companion object {
        // Last created instance, used by the JavaScript bridge and the page URL
        @SuppressLint("StaticFieldLeak")
        lateinit var currentActivity: Activity
    }



    /**
     * Gives WebAppBridge, which holds no activity reference of its own, a way to reach
     * currentActivity. Calling it before the first onCreate throws, because the property is
     * lateinit.
     */
    object ActivityHolder {
        fun getActivity(): Activity {
            return currentActivity
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, LayoutRes.activity_language_web_view)
        // Must come before the first read of webUrl at the loadUrl call below, because the lazy
        // URL reads currentActivity.
        currentActivity = this
        binding.webView.getSettings().javaScriptEnabled = true
        binding.webView.getSettings().useWideViewPort = true
        binding.webView.getSettings().loadWithOverviewMode = true
        binding.webView.getSettings().domStorageEnabled = true
        binding.webView.getSettings().displayZoomControls = false
        binding.webView.getSettings().allowFileAccess = true
        binding.webView.getSettings().javaScriptCanOpenWindowsAutomatically = true
        binding.webView.getSettings().allowContentAccess = true
        binding.webView.getSettings().mediaPlaybackRequiresUserGesture = false
        // The page calls onWebAppsClick.onResponse(json). Methods exposed this way run on a
        // WebView background thread, not the main thread.
        binding.webView.addJavascriptInterface(WebAppBridge(), "onWebAppsClick")
        AppPreferences.PreferencesProvider.getInstance(this)
        // Session recording of the web view is switched on by a stored flag
        if (AppPreferences.PreferencesProvider.getInstance(this).getPreference("0", "0") == "1") {
            // Only this one exception type is caught; anything else thrown here propagates out of
            // onCreate.
            try {
                c_2.c(binding.webView)
            } catch (e: com.soltefen.mobile.exceptions.a) {
                e.printStackTrace()
            }
        }
        binding.webView.setWebViewClient(object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Skips touching views once the activity is closing, for example after the bridge
                // has called finish.
                if (!isFinishing) {
                    binding.progressBar.setVisibility(View.GONE)
                }
            }

            // Any load error restarts LoginActivity. The flags empty the task, so this screen is
            // removed and Back cannot return to it.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String, failingUrl: String) {
                Log.d("mydateag", failingUrl + errorCode + description)
                if (!isFinishing) {
                    binding.progressBar.setVisibility(View.GONE)
                }
                val intent = Intent(
                    applicationContext,
                    LoginActivity::class.java
                )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }

            // Every navigation reloads the language page
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A redirect belongs to the language page's own load and is followed. Any link the
                // page follows is swapped for the language page, and returning true stops the
                // WebView from loading the request itself.
                if (request!!.isRedirect) return false
                view!!.loadUrl(webUrl)
                return true
            }
        })

        // This is the first read of webUrl, so the URL is built here and reused for every later
        // reload.
        binding.webView.loadUrl(webUrl)

    }

    /**
     * Back steps through the WebView's history first. Only when there is no history does the
     * default handling run and close the activity.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if ((keyCode == android.view.KeyEvent.KEYCODE_BACK)) {
            if (binding.webView.canGoBack()) {
                binding.webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume. Being offline only shows a toast; it neither stops the page
        // load nor closes the screen.
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = manager.activeNetworkInfo

        if (networkInfo == null || !networkInfo.isConnectedOrConnecting)
            Toast.makeText(
                this,
                AppUtils.AppHelper.toSpannedHtml(getString(StringResourceIds.check_network_connection)), Toast.LENGTH_SHORT
            )
                .show()
    }

    /**
     * Computed once, on first access, from the server URL plus the current app language appended
     * after LANG=. For example, if getAppLanguage returns "de", the URL ends with "LANG=de".
     */
    private val webUrl: String by lazy {
        ApiClient.serverUrl("https://www.datingapp.example/intermediatepage-language.html?APPVERSION=4.7&APPTYPE=116&LANG=") + AppUtils.AppHelper.getAppLanguage(
            ActivityHolder.getActivity()
        )
    }

    /**
     * Stateless bridge; every call looks up the activity again through ActivityHolder.
     */
    class WebAppBridge {
        @JavascriptInterface
        fun onResponse(response: String) {
            val currentActivity = ActivityHolder.getActivity()
            // When there is no network, the message is dropped without any feedback.
            if (AppUtils.AppHelper.isNetworkConnected(currentActivity)) {
                try {
                    // A malformed message, or one missing a key read by getString, throws
                    // JSONException. That is caught below, so only a stack trace results.
                    val jsonObject = JSONObject(response)
                    val eventName = jsonObject.getString("event_name")
                    // Example: {"event_name":"language_select","screen":"x"} logs SCREEN_VIEW with
                    // both screen name and screen class set to "x". Any other event name is
                    // ignored.
                    if (eventName == "language_select") {
                        val screenView = jsonObject.getString("screen")
                        val firebaseAnalytics = FirebaseAnalytics.getInstance(ActivityHolder.getActivity())
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenView)
                        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenView)
                        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
                        Log.d("AppAnalyticsManager-Screen", screenView)
                    } else if (eventName == "change_language") {
                        val selectedLanguage = jsonObject.getString("lang")
                        AppUtils.AppHelper.setAppLanguage(
                            ActivityHolder.getActivity(),
                            jsonObject.getString("lang")
                        )
                        AppPreferences.PreferencesProvider.getInstance(ActivityHolder.getActivity())
                        // Saves the chosen code under "AppLanguage" and false under "Language"
                        // before the language is applied.
                        AppPreferences.PreferencesProvider.getInstance(ActivityHolder.getActivity()).putPreference(2, selectedLanguage, "AppLanguage")
                        AppPreferences.PreferencesProvider.getInstance(ActivityHolder.getActivity())
                        AppPreferences.PreferencesProvider.getInstance(ActivityHolder.getActivity()).putPreference(2, false, "Language")
                        AppUtils.AppHelper.changeLanguage(ActivityHolder.getActivity(), "language")
                        val i = Intent(
                            ActivityHolder.getActivity(),
                            LoginActivity::class.java
                        )
                        // Restarts at LoginActivity in a cleared task so the new language takes
                        // effect there, then finishes this activity.
                        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        ActivityHolder.getActivity().startActivity(i)
                        ActivityHolder.getActivity().finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }
}
