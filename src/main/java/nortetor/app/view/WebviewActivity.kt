/*
 * Opens a WebView on the URL passed in the launching intent's WebViewUrl extra. The page runs with
 * JavaScript, DOM storage, file and content access, pinch zoom without on-screen controls, and
 * media autoplay enabled. A SecureWebViewClient subclass logs load errors and hides the loader
 * view once a page finishes. Before the page loads, a stored preference decides whether the
 * WebView is also passed to c_2.c.
 */
package nortetor.app.view

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.databinding.DataBindingUtil
import com.soltefen.mobile.c_2
import nortetor.app.LayoutRes
import nortetor.app.common.SecureWebViewClient
import nortetor.app.databinding.WebViewBinding
import nortetor.app.model.AppPreferences

class WebviewActivity : BaseActivity() {
    lateinit var binding: WebViewBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding is cast to WebViewBinding; if the layout yields another binding type, this
        // cast throws ClassCastException.
        binding = DataBindingUtil.setContentView(this, LayoutRes.activity_home_screen) as WebViewBinding
        binding.web.settings.javaScriptEnabled = true
        binding.web.settings.setBuiltInZoomControls(true)
        binding.web.settings.useWideViewPort=true
        binding.web.settings.loadWithOverviewMode=true
        binding.web.settings.domStorageEnabled=true
        binding.web.settings.setDisplayZoomControls(false)
        binding.web.settings.allowFileAccess=true
        binding.web.settings.javaScriptCanOpenWindowsAutomatically = true
        binding.web.settings.allowContentAccess=true
        binding.web.settings.mediaPlaybackRequiresUserGesture=false

        binding.web.webViewClient = object : SecureWebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

            }
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                Log.d("mydateag",failingUrl+errorCode+description)
            }

            // The URL is loaded into this same view, and false is returned, so navigation stays
            // inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view!!.loadUrl(url)
                return false
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                // A page can finish loading after the activity has started finishing, so the
                // loader is hidden only while the activity is still active.
                if (!isFinishing) {
                    binding.loader.visibility = View.GONE
                }
            }
            override fun onLoadResource(view: WebView?, url: String?) {
            }
        }

        AppPreferences.PreferencesProvider.getInstance(this)
        // Attach the Soltefen agent to the web view when the stored flag is "1"
        if (AppPreferences.PreferencesProvider.getInstance(this).getPreference("0", "0") == "1") {
            // Any exception of that type thrown by c_2.c is caught and printed, so the page still
            // loads afterwards.
            try {
                c_2.c(binding.web)
            } catch (e: com.soltefen.mobile.exceptions.a) {
                e.printStackTrace()
            }
        }

        val extras = intent
        // The page address comes only from this extra; no other source in the activity sets it.
        val url: String? = extras.getStringExtra("WebViewUrl")
        binding.web.loadUrl(url)
    }
}
