/*
 * Holds process-wide state and helpers for language, photo capture, device details, push landing,
 * sharing and analytics, all as functions on a companion object nested in a singleton. Language
 * reaches the UI in two steps: setAppLanguage stores a trimmed, lowercased code in memory and in
 * preferences, then applyLocale or changeLanguage maps it to a Locale and pushes it into the
 * resources, and dialogs call applyLocale before reading strings. Photo capture runs canAddPhoto,
 * then createImageFile, then stores the file and its FileProvider URI on NBAppApplication before
 * starting the camera for a result. Both device-info builders run once while their cache field is
 * blank and return the cached string after that. The FCM token and the web-apps cache flag are
 * kept in memory and mirrored in AppPreferences.
 */
package nortetor.app.common

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.LocaleList
import android.provider.MediaStore
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.collection.ArrayMap
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.soltefen.mobile.c_2
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.jaredrummler.android.device.DeviceName
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import nortetor.app.NBAppApplication
import nortetor.app.R
import nortetor.app.model.AppPreferences
import nortetor.app.view.HomeScreenActivity
import nortetor.app.view.BaseActivity
import nortetor.app.view.SplashScreenActivity
import nortetor.app.view.WebviewActivity
import org.json.JSONObject

/**
 * Singleton whose var fields live for the whole process and start again from their initial values
 * only when the process restarts.
 */
object AppUtils {

    /**
     * In-memory copy of the "AppLanguage" preference; blank means it has not been loaded, so
     * getAppLanguage reads the preference on its next call.
     */
    var appLanguage                 : String        =   ""
    /**
     * Written only by updateWebAppsCache: false when the new API flag matches the stored one, true
     * when a stored flag exists and differs.
     */
    var webAppsCacheChanged         : Boolean       =   false
    /**
     * URL-encoded JSON built by getDeviceInfo; any non-blank value is returned as is, so clearing
     * it to "" forces a rebuild.
     */
    var deviceInfoCache             : String        =   ""
    /**
     * Map text built by getDeviceInfoMap, with the same rule: blank means rebuild, non-blank is
     * returned unchanged.
     */
    var deviceInfoMap               : String        =   ""
    /**
     * Read and then reset to false by trackLoginEvent, so only the first login event after it is
     * set reports a push source.
     */
    var fromPushNotification        : Boolean       =   false
    /**
     * getFcmToken treats both "" and the literal text "null" as no token.
     */
    var fcmToken                    : String        =   ""
    var pendingFlag                 : Boolean       =   false
    var cacheCount                  : Int           =   0
    var deviceJson                  : JSONObject?   =   null
    var unusedCounter               : Int           =   0
    var unusedFlag                  : Boolean       =   false
    var markOtpTimedoutStatus       : Boolean       =   false
    var isRegistrationLog           : Boolean       =   false

    val photoCounts = HashMap<String, Int>()

    val webUrlKey                   : String        =   "WebUrl"
    val pnLandingTypeKey            : String        =   "PNLandingType"
    val countryCodeKey              : String        =   "KeyCountryCode"
    val countryNameKey              : String        =   "KeyCountryName"
    val frontAndBackKey             : String        =   "FrontAndBack"

    /**
     * Assigned only in requestInAppReview; reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var inAppReviewManager : ReviewManager

    /**
     * Helpers sit in a companion object, so callers use AppUtils.AppHelper.name(...) without
     * creating an instance.
     */
    class AppHelper {
        companion object {

            /**
             * Case-insensitive match, so "ADD_PHOTO" is limited as well; a null or different entry
             * point always passes. Example: 4 photos added and a maximum of 5 allow a request of 1
             * (5 <= 5) but refuse a request of 2 (6 > 5).
             */
            fun canAddPhoto(requestCount: Int, context: Context, entryPoint: String?): Boolean {
                // Only the photo upload entry points are limited by the maximum photo count
                if (entryPoint != null && (entryPoint.equals("add_photo", ignoreCase = true)|| entryPoint.equals("registrationAddPhoto", ignoreCase = true))) {
                    // Both counts default to 0, so when no maximum is stored, any request of one
                    // or more photos is refused.
                    val currentCount = AppPreferences.PreferencesProvider.getInstance(context).getPreference(0,"AddedPhotoCount") as Int
                    val maxCount = AppPreferences.PreferencesProvider.getInstance(context).getPreference(0,"MaximumPhotoCount") as Int

                    return currentCount + requestCount <= maxCount
                }
                // Other entry points have no limit
                return true
            }

            /**
             * A new map on each call, so callers can add their own keys. LANG is blank if no
             * language has been set or stored.
             */
            fun getDefaultParams(context: Context): ArrayMap<String, String> {
                val params = ArrayMap<String, String>()
                params["APPTYPE"] = 116.toString()
                params["LANG"] = getAppLanguage(context)
                return params
            }

            /**
             * Picks one of two dialogs from the rationale state and the stored denial flag.
             * Rationale shown: the flag is recorded and a continue button is wired to
             * PermissionRequestListener. No rationale but the flag already set: the denial is
             * taken as permanent and a settings button is wired to ViewActionListener. When
             * neither holds, nothing is shown.
             */
            fun showCameraPermissionDialog(context: Activity, requestCount: Int) {
                // Applied first so the getString calls below return text in the app's chosen
                // language.
                applyLocale(context)
                // Read before the rationale branch writes the flag, so the value this call uses is
                // the one from earlier calls.
                val isPermenantlydenied = AppPreferences.PreferencesProvider.getInstance(context).getPreference(
                    false, "camera_permission_denied") as Boolean

                val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)

                // The platform returns true after a plain denial. It returns false both before the
                // first request and after "don't ask again", which is why the stored flag is
                // needed to tell those two cases apart.
                if (shouldShowRationale) {
                    AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, true, "camera_permission_denied")
                    val allow_Access_to_Camera_Gallery = context.getString(R.string.permission_camera_access_required)
                    val alertCamera = context.getString(R.string.camera_alert)
                    val alertStorage = context.getString(R.string.storage_alert)
                    val cont = context.getString(R.string.permission_continue)
                    val not_nw = context.getString(R.string.not_now)
                    var builder =
                        AlertDialog.Builder(context, R.style.CustomAlertDialog)
                            .create()
                    val inflater = context.layoutInflater
                    val builder_view = inflater.inflate(R.layout.permission_popup, null)
                    val allowto_access_txt = builder_view.findViewById<TextView>(R.id.permission_allow)
                    val permsnallowed = builder_view.findViewById<TextView>(R.id.permission_allow_content)
                    val changeperm = builder_view.findViewById<TextView>(R.id.permission_allow_content_note)
                    val setngs = builder_view.findViewById<TextView>(R.id.settings_alert)
                    val setngs_txt = builder_view.findViewById<TextView>(R.id.permission_later_not)
                    val cancelBtn = builder_view.findViewById<TextView>(R.id.permission_later)

                    allowto_access_txt.setText(allow_Access_to_Camera_Gallery)
                    // A resource whose text is exactly "noContent" hides its view instead of
                    // showing that word, so a language can leave the line out.
                    if (alertCamera=="noContent")
                        permsnallowed.setVisibility(View.GONE)
                    else
                        permsnallowed.setText(alertCamera)
                    changeperm!!.setText(alertStorage)
                    setngs!!.setVisibility(View.VISIBLE)
                    setngs_txt.setText(cont)
                    cancelBtn.setText(not_nw)
                    builder!!.setView(builder_view)
                    setngs_txt.setOnClickListener(PermissionRequestListener(builder,context,requestCount))
                    cancelBtn.setOnClickListener(ClickActionDispatcher(0,builder))
                    // With both outside-touch and back-button cancel off, the dialog closes only
                    // through the listeners on its two buttons.
                    builder.setCanceledOnTouchOutside(false)
                    builder.setCancelable(false)
                    builder.show()
                } else if (!shouldShowRationale && isPermenantlydenied) {
                    val allow_Access_to_Camera_Gallery = context.getString(R.string.permission_camera_access_required)
                    val alertCamera = context.getString(R.string.camera_alert)
                    val alertStorage = context.getString(R.string.storage_alert)
                    val setAlert = context.getString(R.string.settings_alert)
                    val setAlert1 = context.getString(R.string.settings)
                    val cancelAlert = context.getString(R.string.not_now)
                    applyLocale(context)
                    var builder =
                        AlertDialog.Builder(context, R.style.CustomAlertDialog)
                            .create()
                    val inflater = context.layoutInflater
                    val builder_view = inflater.inflate(R.layout.permission_popup, null)
                    val allowto_access_txt = builder_view.findViewById<TextView>(R.id.permission_allow)
                    val permsnallowed = builder_view.findViewById<TextView>(R.id.permission_allow_content)
                    val changeperm = builder_view.findViewById<TextView>(R.id.permission_allow_content_note)
                    val perm_set = builder_view.findViewById<TextView>(R.id.settings_alert)
                    val setngs_txt = builder_view.findViewById<TextView>(R.id.permission_later_not)
                    val cancelBtn = builder_view.findViewById<TextView>(R.id.permission_later)
                    allowto_access_txt.setText(allow_Access_to_Camera_Gallery)
                    permsnallowed.setText(alertCamera)
                    // In this branch the storage note, not the camera line, is the one hidden by
                    // the "noContent" marker.
                    if (alertStorage=="noContent")
                        changeperm!!.setVisibility(View.GONE)
                    else
                        changeperm.setText(alertStorage)
                    perm_set.setText(setAlert)
                    setngs_txt.setText(setAlert1)
                    cancelBtn.setText(cancelAlert)
                    builder!!.setView(builder_view)
                    // The settings button gets ViewActionListener and "not now" gets
                    // DialogDismissListener, each given the dialog so it can close it.
                    setngs_txt?.setOnClickListener(ViewActionListener(builder, 0,context))
                    cancelBtn.setOnClickListener(DialogDismissListener(builder, 0))
                    builder.setCanceledOnTouchOutside(false)
                    builder.setCancelable(false)
                    builder.show()                }
            }

            /**
             * Checks the photo limit for one photo, creates a temporary file, exposes it through
             * FileProvider and starts the camera for a result; a toast explains any refusal.
             */
            fun openCameraForPhoto(
                activity: Activity,
                entryPoint: String?,
                requestCode: Int,
            ){
                if (canAddPhoto(1, activity,entryPoint)) {
                    val application=activity.application as NBAppApplication
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    var imageFile: File? = null
                    // An IOException is swallowed here; the null file that results takes the
                    // "unable to access storage" toast branch below.
                    try {
                        imageFile = createImageFile(activity)
                    } catch (ex: IOException) {
                    }
                    if (imageFile != null) {
                        // File and URI are stored on the application object, not in locals, so
                        // they still exist after this method returns and the camera result comes
                        // back.
                        application.cacheFile=imageFile
                        // The authority must match the provider declared for packageName +
                        // ".fileProvider"; if it doesn't, FileProvider throws
                        // IllegalArgumentException.
                        application.pendingUri =
                            FileProvider.getUriForFile(activity,
                                activity.packageName + ".fileProvider",
                                imageFile)
                        // With EXTRA_OUTPUT set, the camera writes the full image to this URI
                        // instead of returning a thumbnail in the result.
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, application.pendingUri)
                        // The comparison here is exact, unlike in canAddPhoto. Several
                        // vendor-specific keys ask for the front camera; a camera app ignores any
                        // extra it does not read.
                        if(entryPoint.equals("add_photo")||entryPoint.equals("registrationAddPhoto")){
                            cameraIntent.putExtra("com.google.assistant.extra.USE_FRONT_CAMERA", true)
                            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                            cameraIntent.putExtra("camerafacing", "front")
                            cameraIntent.putExtra("previous_mode", "front")
                            cameraIntent.putExtra("default_camera","1")
                            cameraIntent.putExtra("default_mode","com.huawei.camera2.mode.photo.PhotoMode")
                            // On API 22 and later the LENS_FACING_FRONT key is sent; older
                            // versions get the CAMERA_FACING key instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                cameraIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                            } else {
                                cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                            }
                        }
                        // The result arrives in the calling activity's onActivityResult with the
                        // requestCode given here.
                        activity.startActivityForResult(cameraIntent,requestCode)
                    } else {
                        Toast.makeText(activity, AppHelper.toSpannedHtml(activity.getString(R.string.unable_to_access_storage)),
                            Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Refusal path: the stored maximum (0 if unset) is formatted into
                    // max_photo_warn and shown as HTML.
                    val maxCount = AppPreferences.PreferencesProvider.getInstance(activity).getPreference(0,"MaximumPhotoCount") as Int
                    val maxPhotoMsg = activity.getString(R.string.max_photo_warn, maxCount.toString())
                    Toast.makeText(activity, toSpannedHtml(maxPhotoMsg),
                        Toast.LENGTH_SHORT).show()
                }
            }

            /**
             * Name is the prefix, the current millis, a random suffix from createTempFile and
             * ".jpg", in the app-specific pictures directory. If getExternalFilesDir returns null,
             * createTempFile uses the system temp directory. Failure throws IOException.
             */
            fun createImageFile(context: Context): File? {
                val timeStamp = System.currentTimeMillis().toString()
                val imageFileName = "NBAPP_IMG_" + timeStamp
                val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                return File.createTempFile(imageFileName, ".jpg", storageDir)
            }

            /**
             * Built once, then cached. Every source is read in its own try block, so one failure
             * leaves only its own fields at their defaults ("" or 0). The result has the shape
             * {"DEVICEDET":{...},"BUILDVERSION":"33",...} and is URL-encoded, so "{" becomes
             * "%7B".
             */
            fun getDeviceInfo(context: Context): String {
                if (deviceInfoCache.trim().isEmpty()) {
                    val manufacturer = Build.MANUFACTURER
                    val model = DeviceName.getDeviceName()
                    val buildVersion = Build.VERSION.SDK_INT.toString()
                    val release = Build.VERSION.RELEASE
                    val product = Build.PRODUCT
                    val getFinger = Build.FINGERPRINT
                    var webpackage = ""
                    var version = ""
                    var webViewVersion=0
                    var DEVICE = ""
                    var SIM_OP_NAME = ""
                    var OP_NAME = ""
                    var APP_VERSION = 0
                    var APP_VERSION_NAME: String? = ""
                    // Any exception here stops the rest of the block; for example, if the
                    // telephony service fails, both operator fields stay "".
                    try {
                        DEVICE = Build.DEVICE
                        APP_VERSION_NAME = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                        // On API 28 and later the long version code is narrowed to Int; earlier
                        // versions use the deprecated int versionCode.
                        APP_VERSION = if (buildVersion.toInt() >= Build.VERSION_CODES.P) context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt() else context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        OP_NAME = telephonyManager.networkOperatorName
                        SIM_OP_NAME = telephonyManager.simOperator
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    // On API 26 and later the platform reports the active WebView provider. A null
                    // provider fails the !! check, and the general catch leaves the package,
                    // version and code at their defaults.
                    if (buildVersion.toInt() >= Build.VERSION_CODES.O) {
                        try {
                            val webViewPackage = WebView.getCurrentWebViewPackage()!!
                            webpackage = webViewPackage.packageName
                            version = webViewPackage.versionName
                            webViewVersion = webViewPackage.versionCode
                        } catch (e: NumberFormatException) {
                            // ignored
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // Before API 26 only a major version is taken. Example: "74.0.3729.157"
                        // becomes "74#0#3729#157" and splits to "74". If the system WebView is
                        // disabled, the browser package's version is cut at its first dot instead.
                        try {
                            val pi = context.packageManager.getPackageInfo("com.google.android.webview", 0)
                            if (pi.applicationInfo.enabled) {
                                pi.versionName = pi.versionName.replace(".", "#")
                                val web_versions = pi.versionName.split("#".toRegex()).toTypedArray()
                                version = web_versions[0]
                            } else {
                                val pi1 = context.packageManager.getPackageInfo("com.android.chrome", 0)
                                version = pi1.versionName.substring(0, pi1.versionName.indexOf("."))
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                            version = ""
                        } catch (e: NumberFormatException) {
                            version = ""
                        }
                    }
                    // Settings.Secure.getString can return null; org.json's put with a null value
                    // removes the key, so DEVICEID may be missing from the JSON.
                    val android_id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                    val jsonWebResponse = JSONObject()
                    val jsonnew = JSONObject()
                    try {
                        jsonnew.put("APP_VERSION", APP_VERSION)
                        jsonnew.put("BRAND", manufacturer)
                        jsonnew.put("DEVICE", DEVICE)
                        jsonnew.put("DEVICEID", android_id)
                        // LINE_NUMBER is always sent as an empty string.
                        jsonnew.put("LINE_NUMBER", "")
                        jsonnew.put("MANUFACTURER", manufacturer)
                        jsonnew.put("MODEL", model)
                        jsonnew.put("OP_NAME", OP_NAME)
                        jsonnew.put("PRODUCT", product)
                        jsonnew.put("RELEASE", release)
                        jsonnew.put("APP_VERSION_NAME", APP_VERSION_NAME)
                        jsonnew.put("SIM_OP_NAME", SIM_OP_NAME)
                        jsonnew.put("DEVICEFINGERPRINT", getFinger)
                        jsonWebResponse.put("DEVICEDET", jsonnew)
                        jsonWebResponse.put("BUILDVERSION", buildVersion)
                        jsonWebResponse.put("WEBPACKAGE", webpackage)
                        jsonWebResponse.put("WEBVERSION", version)
                        jsonWebResponse.put("WEBVIEWVERSION", webViewVersion)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    val jsonString = jsonWebResponse.toString()
                    try {
                        // URL encoding lets the JSON go into a query or form field. The value is
                        // cached before it is returned, so later calls skip the whole build.
                        deviceInfoCache = URLEncoder.encode(jsonString, "utf-8")
                        return deviceInfoCache
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                        // "utf-8" is always supported, so this branch is not expected to run; if
                        // it does, the cache is cleared and the next call rebuilds.
                        deviceInfoCache = ""
                    }
                    return deviceInfoCache

                }
                return deviceInfoCache
            }

            /**
             * The splash's offline state, for when a request was not sent: the loader gives way
             * to the no-network text and the retry button.
             */
            fun internetHandler(activity: SplashScreenActivity) {
                activity.mBinding.progressBar.visibility = View.GONE
                activity.mBinding.titleView.visibility = View.VISIBLE
                activity.mBinding.retryText.visibility = View.VISIBLE
            }

            /** After the caller's toast, the splash shows its offline state with the retry button. */
            fun showNoInternetToast(activity: SplashScreenActivity) {
                internetHandler(activity)
            }

            /** The string resource key in the app's language (an activity's locale is applied first). */
            fun getDeviceLocalizedString(context: Context, key: Int): String {
                if (context is Activity) applyLocale(context)
                return context.getString(key)
            }

            /** The file path behind a content or file URI, for display; the URI's path when none is known. */
            fun getRealPathFromURI(context: Context, uri: Uri): String {
                if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                    try {
                        // If the cursor is empty, the DATA column is null or the query throws, the
                        // method falls back to the URI's own path.
                        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                return uri.path ?: uri.toString()
            }

            /** Push landing type 10: the pushed URL opens in WebviewActivity. */
            fun launchWebPushUsingWebView(activity: Activity, extras: Bundle?, url: String) {
                val intent = Intent(activity, WebviewActivity::class.java)
                if (extras != null) intent.putExtras(extras)
                intent.putExtra("WebViewUrl", url)
                activity.startActivity(intent)
            }

            /** Push landing type 11: the pushed URL opens outside the app (browser or the app that owns it). */
            fun dispatchExternalLink(activity: Activity, url: String) {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }

            /**
             * Push landing type 15: the pushed link takes the app's own deep-link route, the splash
             * with the link as its data (auto-login or the deep-link API).
             */
            fun dispatchInAppLink(payload: String, context: Context, pnLandingTriggerFromSplash: Boolean) {
                val intent = Intent(context, SplashScreenActivity::class.java)
                intent.data = Uri.parse(payload)
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
                // the flag is also added whenever the link did not come from the splash.
                if (!pnLandingTriggerFromSplash || context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }

            /**
             * Returns the versionName of the app's own installed package, read fresh from
             * PackageManager on each call.
             */
            fun getAppVersion(ctx: Context): String {
                val pInfo: PackageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                return pInfo.versionName
            }

            /**
             * Blocking network read. On the main thread the platform throws
             * NetworkOnMainThreadException, which is caught, so the method returns null. A null or
             * malformed URL also returns null, and so does bytes BitmapFactory cannot decode.
             */
            fun getBitmapFromUrl(imageUrl: String?): Bitmap? {
                return try {
                    val inputStream = FirebasePerfUrlConnection.openStream(URL(imageUrl))
                    BitmapFactory.decodeStream(inputStream)
                } catch (e: Exception) {
                    Log.e("Bitmap", "Error in getting notification image: " + e.localizedMessage)
                    null
                }
            }

            /**
             * Maps the stored code to a locale: "tl" becomes "te", "mt" becomes "mr", listed codes
             * map to themselves, and blank or unknown codes fall back to "ta". From API 33 it also
             * sets the default LocaleList and updates the existing configuration; below that it
             * applies a fresh Configuration that carries only the locale. The from parameter is
             * used only in the log, and any exception is sent to CrashReporter.
             */
            fun changeLanguage(context: Context, from:String) {
                Log.d("TAG", "changeProgressLang:-1 $from")
                try {
                    val lang = getAppLanguage(context)
                    val code = when {
                        lang.equals("en", true) -> "en"
                        lang.equals("hi", true) -> "hi"
                        lang.equals("tl", true) -> "te"
                        lang.equals("bn", true) -> "bn"
                        lang.equals("mt", true) -> "mr"
                        lang.equals("or", true) -> "or"
                        lang.equals("gj", true) -> "gj"
                        lang.equals("ml", true) -> "ml"
                        lang.equals("kn", true) -> "kn"
                        lang.equals("pa", true) -> "pa"
                        else -> "ta"
                    }
                    val locale = Locale(code)
                    if (Build.VERSION.SDK_INT >= 33) {
                        val localeList = LocaleList(locale)
                        LocaleList.setDefault(localeList)

                        Locale.setDefault(locale)
                        val config = context.resources.configuration
                        config.setLocales(localeList)
                        context.createConfigurationContext(config)
                        context.resources.updateConfiguration(config, context.resources.displayMetrics)

                    } else {
                        Locale.setDefault(locale)
                        val config = Configuration()
                        config.locale = locale
                        context.resources.updateConfiguration(config, context.resources.displayMetrics)
                    }
                    Log.d("TAG", "changeProgressLang:4 ${Locale.getDefault()}")

                } catch (e: Exception) {
                    CrashReporter.getInstance(context).recordException(e)
                }
            }




            /**
             * A null language is ignored and leaves both copies unchanged; " EN " is stored as
             * "en" in memory and in preferences.
             */
            fun setAppLanguage(context:Context,language: String?) {
                if (language != null) {
                    appLanguage = language.trim().lowercase(Locale.getDefault())
                    AppPreferences.PreferencesProvider.getInstance(context).putPreference(2, appLanguage, "AppLanguage")
                }
            }

            fun resetLanguageCheck() {
            }

            /**
             * Loads the preference only while the in-memory value is blank. If the preference is
             * blank too, every call reads the preference again.
             */
            fun getAppLanguage(context: Context):String {
                if (appLanguage.trim() == "") {
                    appLanguage = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "AppLanguage") as String
                }
                return appLanguage
            }

            /**
             * activeNetworkInfo is null when there is no default network, which gives false; a
             * network that exists but is not connected also gives false.
             */
            fun isNetworkConnected(context: Context): Boolean {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                return activeNetworkInfo != null && activeNetworkInfo.isConnected
            }

            /**
             * getPackageInfo throws NameNotFoundException when the package is missing, so nothing
             * opens in that case. setPackage restricts the link to that app, and the
             * resolveActivity check prevents ActivityNotFoundException. phoneNumber and message go
             * into the URL as given.
             */
            fun shareViaWhatsApp(context: BaseActivity, phoneNumber: String?, message: String) {
                val nativeApp = "com.whatsapp"

                val packageManager = context.packageManager
                val i = Intent(Intent.ACTION_VIEW)
                try {
                    packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                    val url = "https://api.whatsapp.com/send?phone=$phoneNumber&text=$message"
                    i.setPackage(nativeApp)
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.data = Uri.parse(url)
                    if (i.resolveActivity(packageManager) != null) {
                        context.startActivity(i)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            /**
             * A null input gives an empty Spanned. On API 24 and later the flags add line breaks
             * after list items and headings and apply CSS colors.
             */
            fun toSpannedHtml(text: String?): Spanned {
                val result: Spanned
                result = if (text != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Html.fromHtml(
                            text,
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST or Html.FROM_HTML_OPTION_USE_CSS_COLORS or Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING
                        )
                    } else {
                        Html.fromHtml(text)
                    }
                } else {
                    Html.fromHtml("")
                }
                return result
            }
            /**
             * Difference in milliseconds, end minus start, using the default time zone. Example:
             * 10:00:00 and 10:01:30 on the same day give 90000; an end before the start gives a
             * negative value; unparsable text gives 0.
             */
            fun getTimeDifference(startTime: String, endTime: String): Long {
                val pattern = "dd-MM-yyyy HH:mm:ss"
                val simpleDateFormat = SimpleDateFormat(pattern)
                return try {
                    val date1 = simpleDateFormat.parse(startTime)
                    val date2 = simpleDateFormat.parse(endTime)
                    date2!!.time - date1!!.time
                } catch (e: ParseException) {
                    e.printStackTrace()
                    0
                }
            }

            /**
             * Uses the same code mapping as changeLanguage but always the legacy Configuration
             * path. It also changes Locale.getDefault for the whole process, not only for this
             * activity.
             */
            fun applyLocale(context: Activity) {
                val lang = getAppLanguage(context)
                val code = when {
                    lang.equals("en", true) -> "en"
                    lang.equals("hi", true) -> "hi"
                    lang.equals("tl", true) -> "te"
                    lang.equals("bn", true) -> "bn"
                    lang.equals("mt", true) -> "mr"
                    lang.equals("or", true) -> "or"
                    lang.equals("gj", true) -> "gj"
                    lang.equals("ml", true) -> "ml"
                    lang.equals("kn", true) -> "kn"
                    lang.equals("pa", true) -> "pa"
                    else -> "ta"
                }
                val locale = Locale(code)
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics())
            }

            /**
             * Writes the bitmap as PNG to a temp file in the app's pictures directory and returns
             * a FileProvider content URI, or null on IOException. PNG is lossless, so the quality
             * value 100 has no effect, and setHasAlpha keeps transparency.
             */
            fun saveBitmapToUri(bmp: Bitmap, activity: HomeScreenActivity): Uri? {
                var bmpUri: Uri? = null
                try {
                    val timeStamp = System.currentTimeMillis().toString()
                    val imageFileName = "NBAPP_IMG_$timeStamp"
                    val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    val file = File.createTempFile(imageFileName, ".png", storageDir)
                    val out = FileOutputStream(file)
                    bmp.setHasAlpha(true)
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.close()
                    bmpUri = FileProvider.getUriForFile(activity,activity.packageName + ".fileProvider", file)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                return bmpUri
            }
            /**
             * True only when PackageManager finds the package; NameNotFoundException means it is
             * not installed.
             */
            fun isWhatsAppInstalled(activity: HomeScreenActivity): Boolean{
                val pm = activity.packageManager
                try {
                    pm.getPackageInfo("com.whatsapp",PackageManager.GET_ACTIVITIES)
                } catch (e: PackageManager.NameNotFoundException) {
                    return false
                }
                return true
            }

            /**
             * Build.MANUFACTURER is compared without case to pick a vendor component. For other
             * manufacturers the intent has no component or action. The activity is started only
             * when the query finds a match, which avoids ActivityNotFoundException.
             */
            fun openAutoStartSettings(mContext: HomeScreenActivity) {
                val intent = Intent()
                val manufacturer = Build.MANUFACTURER
                if ("xiaomi".equals(manufacturer, ignoreCase = true)) {
                    intent.setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                } else if ("oppo".equals(manufacturer, ignoreCase = true)) {
                    intent.setComponent(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
                } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
                    intent.setComponent(ComponentName("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity."))
                }
                val list = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                if (list.size > 0) {
                    mContext.startActivity(intent)
                }
            }

            /**
             * Looks in three places in turn: memory, then the "FCMToken" preference (copied into
             * memory), then an asynchronous Firebase request handed to FcmTokenListener. In the
             * last case the current empty value is returned at once, so the first caller gets no
             * token. Exceptions are recorded and give null.
             */
            fun getFcmToken(context: Context): String?{
                try {
                    if (fcmToken == "null" || fcmToken == "") {
                        val tokenPref =
                            AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "FCMToken") as String
                        if (tokenPref == "null" || tokenPref == "") {
                            FirebaseMessaging.getInstance().token.addOnCompleteListener(FcmTokenListener(context, 0))
                            return fcmToken
                        } else {
                            fcmToken =
                                AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "FCMToken") as String
                            return fcmToken
                        }
                    }else {
                        return fcmToken
                    }
                }catch (e:java.lang.Exception){
                    CrashReporter.getInstance(context).recordException(e)
                    return null
                }
            }

            /**
             * Examples: nothing stored and flag "A" stores "A" and leaves webAppsCacheChanged as
             * it was; stored "A" with "A" sets false; stored "A" with "B" sets true and stores
             * "B".
             */
            fun updateWebAppsCache(
                context: Context,
                apiFlag: String
            ){
                val oldFlag =
                    AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "WebAppsClrCache") as String

                if(oldFlag=="") {
                    AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, apiFlag, "WebAppsClrCache")
                } else {
                    if(apiFlag==oldFlag) {
                        webAppsCacheChanged = false
                    } else{
                        webAppsCacheChanged = true
                        AppPreferences.PreferencesProvider.getInstance(context).putPreference(1, apiFlag, "WebAppsClrCache")
                    }
                }

            }

            /**
             * Builds the event from stored member preferences, each turned into text with
             * toString. Source "3" adds fixed version values and device fields. The push flag is
             * consumed here. The map is logged before "page" is added, so the log lacks it. Source
             * "1" goes to c_2.a as "BasicInfo", and "3" goes as "MemberInfo".
             */
            fun trackLoginEvent(context: Context, fromSource: String) {
                val paramMap: HashMap<String, String> = HashMap()
                val member_id = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MatriId").toString()
                paramMap["MatriId"] = member_id
                paramMap["Membership"] = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MembershipType").toString()
                paramMap["Gender"] = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MemberGender").toString()
                paramMap["Age"] = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MemberAge").toString()
                paramMap["Residential"] = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MemberResidential").toString()
                paramMap["ProfileCreated"] = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MemberProfileCreatedBy").toString()
                paramMap["MemberSince"] = AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MemberSinceDay").toString()
                paramMap["ProfileFrom"] =AppPreferences.PreferencesProvider.getInstance(context).getPreference("", "MemberProfileFrom").toString()
                if (fromSource == "3") {
                    paramMap["AppVersionCode"] = "67"
                    paramMap["DeviceModel"] = Build.MODEL
                    paramMap["DeviceVersion"] = Build.DEVICE
                    paramMap["AppVersion"] = "4.7"
                }
                if (fromPushNotification) {
                    paramMap["Login Source"] = "PUSH NOTIFICATION"
                    fromPushNotification = false
                } else {
                    paramMap["Login Source"] = "Direct"
                }
                Log.d("GBEventCapture",paramMap.toString())
                when (fromSource) {
                    "1" -> {
                        paramMap["page"] = "WebView"
                        c_2.a("BasicInfo",paramMap)
                    }
                    "2" -> {
                        paramMap["page"] = "Application Class"
                    }
                    "3" -> {
                        paramMap["page"] = "Auto Login API"
                        c_2.a("MemberInfo",paramMap)

                    }
                }


            }

            /**
             * A null activity does nothing. Each call replaces the shared manager, then requests a
             * review flow asynchronously and launches it over the activity only if that request
             * succeeds. Google Play decides whether the dialog actually appears.
             */
            fun requestInAppReview(activity: HomeScreenActivity?){
                if (activity != null) {
                    // Use the global instance of ReviewManager
                    inAppReviewManager = ReviewManagerFactory.create(activity.applicationContext)

                    val reviewRequest = inAppReviewManager.requestReviewFlow()
                    reviewRequest.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Show the review dialog over the given activity
                            inAppReviewManager.launchReviewFlow(activity, task.result)
                        }
                    }
                }
            }

            /**
             * Collects the same sources as getDeviceInfo, minus SIM operator, product and
             * fingerprint. It flattens them into one HashMap and caches its toString text, such as
             * "{BRAND=..., MODEL=...}". The result is neither JSON nor URL-encoded, and the key
             * order is not fixed.
             */
            fun getDeviceInfoMap(context: Context): String {
                if (deviceInfoMap.trim().isEmpty()) {
                    val manufacturer = Build.MANUFACTURER
                    val model = DeviceName.getDeviceName()
                    val buildVersion = Build.VERSION.SDK_INT.toString()
                    val release = Build.VERSION.RELEASE
                    var version = ""
                    var webpackage = ""
                    var webViewVersion=0
                    var APP_VERSION = 0
                    var DEVICE = ""
                    var APP_VERSION_NAME: String? = ""
                    var OP_NAME = ""
                    val android_id = Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                    try {
                        DEVICE = Build.DEVICE
                        APP_VERSION_NAME = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName
                        APP_VERSION = if (buildVersion.toInt() >= Build.VERSION_CODES.P) context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt() else context.packageManager.getPackageInfo(context.packageName, 0).versionCode
                        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                        OP_NAME = telephonyManager.networkOperatorName
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    // Same WebView lookup as getDeviceInfo: the active provider from API 26,
                    // otherwise the major version only.
                    if (buildVersion.toInt() >= Build.VERSION_CODES.O) {
                        try {
                            val webViewPackage = WebView.getCurrentWebViewPackage()!!
                            webpackage = webViewPackage.packageName
                            version = webViewPackage.versionName
                            webViewVersion = webViewPackage.versionCode
                        } catch (e: NumberFormatException) {
                            // ignored
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            val pi = context.packageManager.getPackageInfo("com.google.android.webview", 0)
                            if (pi.applicationInfo.enabled) {
                                pi.versionName = pi.versionName.replace(".", "#")
                                val web_versions = pi.versionName.split("#".toRegex()).toTypedArray()
                                version = web_versions[0]
                            } else {
                                val pi1 = context.packageManager.getPackageInfo("com.android.chrome", 0)
                                version = pi1.versionName.substring(0, pi1.versionName.indexOf("."))
                            }
                        } catch (e: PackageManager.NameNotFoundException) {
                            version = ""
                        } catch (e: NumberFormatException) {
                            version = ""
                        }
                    }
                    val jsonnew = HashMap<String, String>()
                    jsonnew.put("APP_VERSION", APP_VERSION.toString())
                    jsonnew.put("BRAND", manufacturer)
                    jsonnew.put("DEVICE", DEVICE)
                    jsonnew.put("DEVICEID", android_id)
                    jsonnew.put("MODEL", model)
                    jsonnew.put("RELEASE", release)
                    jsonnew.put("OP_NAME", OP_NAME)
                    jsonnew.put("APP_VERSION_NAME", APP_VERSION_NAME!!)
                    jsonnew.put("WEBPACKAGE", webpackage)
                    jsonnew.put("WEBVERSION", version)
                    jsonnew.put("WEBVIEWVERSION", webViewVersion.toString())
                    jsonnew.put("BUILDVERSION", buildVersion)
                    // Cached before return, so later calls get exactly this text until the field
                    // is cleared.
                    deviceInfoMap = jsonnew.toString()
                    return deviceInfoMap
                }
                return deviceInfoMap
            }
        }
    }
}
