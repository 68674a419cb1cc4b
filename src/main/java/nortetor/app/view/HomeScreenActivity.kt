package nortetor.app.view

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import com.soltefen.mobile.c_2
import nortetor.app.LayoutRes
import nortetor.app.NBAppApplication
import nortetor.app.analytics.AppAnalyticsManager
import nortetor.app.common.AppUtils
import nortetor.app.common.AutoStartEnableListener
import nortetor.app.common.AutoStartLaterListener
import nortetor.app.common.ColorOnShowListener
import nortetor.app.common.ImageSaver
import nortetor.app.common.SecureWebViewClient
import nortetor.app.databinding.WebViewBinding
import nortetor.app.model.AppPreferences
import nortetor.app.view.photo.AddPhotoFullImageActivity
import nortetor.app.view.photo.ChooseGalleryAlbumActivity
import nortetor.app.view.photo.ChoosePhotosFromActivity
import org.json.JSONObject

/**
 * The member's home: the web app at the WebViewUrl stored at login (or the notification page the
 * splash passes as WebviewNotification) with the JS bridge "onWebAppsClick". The page sends one
 * JSON message per request, named by "event_name"; the bridge serves those the app does natively.
 */
class HomeScreenActivity : BaseActivity() {

    lateinit var binding: WebViewBinding
    // The WhatsApp number of the last add-photo request, for ChoosePhotosFromActivity.
    var whatsAppNo: String? = null
    val cameraPhotoRequestCode = 1001
    val cameraPermissionRequestCode = 102
    private val autoStartHandler = Handler(Looper.getMainLooper())

    companion object {
        // Set by the photo screens when the photo step is skipped or left; home reloads its page then.
        @JvmStatic
        var pendingUploadSkip = false

        /** "IdProofFromCamera" takes the picture at once; any other source opens the add-photo screen. */
        @JvmStatic
        fun startPhotoCapture(activity: HomeScreenActivity, source: String) {
            if (source == "IdProofFromCamera") {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    AppUtils.AppHelper.openCameraForPhoto(activity, source, activity.cameraPhotoRequestCode)
                } else {
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), activity.cameraPermissionRequestCode)
                }
            } else {
                val intent = Intent(activity.applicationContext, ChoosePhotosFromActivity::class.java)
                intent.putExtra("PhotoPageSource", source)
                intent.putExtra("AddPhotoWhatsAppNo", activity.whatsAppNo)
                intent.putExtra("addPhotoBackPress", "editAddPhoto")
                activity.startActivity(intent)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, LayoutRes.activity_home_screen)
        binding.web.settings.javaScriptEnabled = true
        binding.web.settings.domStorageEnabled = true
        binding.web.settings.useWideViewPort = true
        binding.web.settings.loadWithOverviewMode = true
        binding.web.settings.mediaPlaybackRequiresUserGesture = false
        binding.web.addJavascriptInterface(WebAppInterface(), "onWebAppsClick")
        // A login that asked for a cookie reset (COOKIERESET changed) starts the web app afresh.
        if (AppUtils.webAppsCacheChanged) {
            binding.web.clearCache(true)
            CookieManager.getInstance().removeAllCookies(null)
            AppUtils.webAppsCacheChanged = false
        }
        if (AppPreferences.PreferencesProvider.getInstance(this).getPreference("0", "0") == "1") {
            try {
                c_2.c(binding.web)
            } catch (e: com.soltefen.mobile.exceptions.a) {
                e.printStackTrace()
            }
            AppUtils.AppHelper.trackLoginEvent(this, "1")
        }
        binding.web.webViewClient = object : SecureWebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                if (!isFinishing) {
                    binding.loader.visibility = View.GONE
                }
            }
        }
        val notificationUrl = intent?.getStringExtra("WebviewNotification")
        binding.web.loadUrl(if (!notificationUrl.isNullOrEmpty()) notificationUrl
            else AppPreferences.PreferencesProvider.getInstance(this).getPreference("", "WebViewUrl") as String)
        // A push that landed through the splash (logged in) opens its link as the splash would.
        val pushUrl = intent?.getStringExtra(AppUtils.webUrlKey)
        if (pushUrl != null) {
            when (intent?.getIntExtra(AppUtils.pnLandingTypeKey, 0)) {
                10 -> AppUtils.AppHelper.launchWebPushUsingWebView(this, intent?.extras, pushUrl)
                11 -> AppUtils.AppHelper.dispatchExternalLink(this, pushUrl)
                15 -> AppUtils.AppHelper.dispatchInAppLink(pushUrl, this, false)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (pendingUploadSkip) {
            pendingUploadSkip = false
            binding.web.reload()
        }
    }

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && binding.web.canGoBack()) {
            binding.web.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val cacheFile = (application as NBAppApplication).cacheFile
        if (requestCode == cameraPhotoRequestCode && resultCode == RESULT_OK && cacheFile != null) {
            val addPhotoIntent = Intent(applicationContext, AddPhotoFullImageActivity::class.java)
            addPhotoIntent.putExtra("PhotoPageSource", "IdProofFromCamera")
            addPhotoIntent.putExtra("PhotoPath", arrayListOf(ImageSaver.getInstance(this).saveFile(cacheFile).path))
            startActivity(addPhotoIntent)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraPermissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPhotoCapture(this, "IdProofFromCamera")
            } else {
                AppUtils.AppHelper.showCameraPermissionDialog(this, cameraPermissionRequestCode)
            }
        }
    }

    /** A language family's text (auto_start_notify_, ok_, later_) in the app language, else English. */
    private fun localizedString(family: String): String {
        val id = resources.getIdentifier(family + AppUtils.AppHelper.getAppLanguage(this), "string", packageName)
        return getString(if (id != 0) id else resources.getIdentifier(family + "en", "string", packageName))
    }

    /**
     * Asks once to allow auto start (pref AutoStartNotifyEnabled); an unanswered prompt closes by
     * itself after a minute.
     */
    private fun showAutoStartPrompt() {
        if (AppPreferences.PreferencesProvider.getInstance(this).getPreference(false, "AutoStartNotifyEnabled") as Boolean) return
        val dialog = AlertDialog.Builder(this)
            .setMessage(localizedString("auto_start_notify_"))
            .setPositiveButton(localizedString("ok_"), null)
            .setNegativeButton(localizedString("later_"), null)
            .create()
        val timeout = Runnable { dialog.cancel() }
        dialog.setOnShowListener(ColorOnShowListener(dialog, this))
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(AutoStartEnableListener(this, dialog, autoStartHandler, timeout))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(AutoStartLaterListener(this, dialog, autoStartHandler, timeout))
        autoStartHandler.postDelayed(timeout, 60000)
    }

    /** Shares the page's text, with its base64 PNG when given; "whatsapp" true sends it to WhatsApp. */
    private fun share(message: JSONObject) {
        val shareIntent = Intent(Intent.ACTION_SEND).setType("text/plain")
        shareIntent.putExtra(Intent.EXTRA_TEXT, message.optString("text"))
        val image = message.optString("image")
        if (image.isNotEmpty()) {
            val bytes = Base64.decode(image, Base64.DEFAULT)
            val uri = AppUtils.AppHelper.saveBitmapToUri(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), this)
            shareIntent.setType("image/png").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (message.optBoolean("whatsapp") && AppUtils.AppHelper.isWhatsAppInstalled(this)) shareIntent.setPackage("com.whatsapp")
        startActivity(Intent.createChooser(shareIntent, null))
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun onResponse(response: String) {
            // The page calls in on its own thread; the screen work runs on the main thread.
            runOnUiThread {
                try {
                    val jsonObject = JSONObject(response)
                    when (jsonObject.getString("event_name")) {
                        "add_photo" -> {
                            whatsAppNo = jsonObject.optString("whatsapp_no")
                            startPhotoCapture(this@HomeScreenActivity, "add_photo")
                        }
                        "IdProofFromCamera" -> startPhotoCapture(this@HomeScreenActivity, "IdProofFromCamera")
                        "TrustBadgeUpload" -> {
                            val intent = Intent(applicationContext, ChooseGalleryAlbumActivity::class.java)
                            intent.putExtra("PhotoPageSource", "TrustBadgeUpload")
                            intent.putExtra(AppUtils.frontAndBackKey, jsonObject.optBoolean("front_and_back"))
                            intent.putExtra("TrustBadgeObject", jsonObject.optString("trust_badge"))
                            startActivity(intent)
                        }
                        "share" -> share(jsonObject)
                        "in_app_review" -> AppUtils.AppHelper.requestInAppReview(this@HomeScreenActivity)
                        "auto_start" -> showAutoStartPrompt()
                        "screen_view" -> AppAnalyticsManager.trackScreen(this@HomeScreenActivity, jsonObject.getString("screen"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
