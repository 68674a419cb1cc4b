package nortetor.app.view.photo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Intrinsics
import nortetor.app.DrawableRes
import nortetor.app.IdRes
import nortetor.app.LayoutRes
import nortetor.app.StringResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.entity.BaseResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Call

/**
 * Uploads the files of each start (ImagesPathList) to ImageUploadUrl through ApiInterface, one
 * multipart call per photo, or one call for a trust badge / ID proof document (front and back
 * together). Progress shows in the image_upload_notification notification and goes out as the local
 * "ImageUploadedAt" broadcast (ImageUploadedPosition, ImageUploadStatus); a document's result as
 * "TrustBadgeUploadCompleted" (UploadStatus, MESSAGETEXT). Each profile photo stored adds one to
 * AddedPhotoCount. "RemoveImageUploadedAt" drops a position from the queue, cancelling it in flight.
 */
class ImageUploadService : Service() {

    private val executor = Executors.newSingleThreadExecutor()
    private val lock = Any()
    private val paths = ArrayList<String>()
    private val owners = ArrayList<Int>()
    private var batch = 0
    private var position = 0
    private var currentCall: Call<*>? = null

    private val removeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val removed = intent?.getIntExtra("ImageUploadedPosition", -1) ?: -1
            synchronized(lock) {
                if (removed in paths.indices) {
                    paths.removeAt(removed)
                    owners.removeAt(removed)
                    if (removed < position) position-- else if (removed == position) currentCall?.cancel()
                }
            }
            showNotification(localized("removed_"), "")
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(removeReceiver, IntentFilter("RemoveImageUploadedAt"))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeReceiver)
        executor.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val pageSource = intent?.getStringExtra("PhotoPageSource") ?: ""
        val url = intent?.getStringExtra("ImageUploadUrl") ?: ""
        val files = intent?.getStringArrayListExtra("ImagesPathList") ?: arrayListOf()
        val fields = AppUtils.AppHelper.getDefaultParams(this)
        fields["ID"] = AppPreferences.PreferencesProvider.getInstance(this).getPreference("", "MatriId").toString()
        fields["PAGESOURCE"] = pageSource
        intent?.getStringExtra("TrustBadgeObject")?.let { fields["TRUSTBADGE"] = it }
        val params = fields.mapValues { it.value.toRequestBody("text/plain".toMediaType()) }
        val document = pageSource == "TrustBadgeUpload" || pageSource == "IdProofFromCamera"
        // Photos join the queue at once, so a removal can reach them before their turn.
        if (!document) synchronized(lock) { paths.addAll(files); owners.addAll(List(files.size) { startId }) }
        executor.execute {
            if (document) {
                uploadDocument(url, params, files)
            } else {
                batch = startId
                uploadPhotos(pageSource, url, params)
            }
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    private fun api(): ApiInterface = ApiClient.getInstance().getRetrofit()!!.create(ApiInterface::class.java)

    private fun filePart(name: String, path: String): MultipartBody.Part {
        val file = File(path)
        return MultipartBody.Part.createFormData(name, file.name, file.asRequestBody("image/jpeg".toMediaType()))
    }

    /** The reply when the server stored the upload (RESPONSECODE 1, ERRCODE 0); null on a refusal, an I/O failure or a cancel. */
    private fun execute(call: Call<out BaseResponse>?): BaseResponse? = try {
        call?.execute()?.body()?.takeIf { it.RESPONSECODE == 1 && it.ERRCODE == 0 }
    } catch (e: IOException) {
        null
    }

    private fun uploadPhotos(pageSource: String, url: String, params: Map<String, RequestBody>) {
        val api = api()
        val horoscope = pageSource == "HoroscopeFromGallery"
        var uploaded = 0
        showNotification(localized("upload_in_progress_"), "")
        while (true) {
            val (index, call) = synchronized(lock) {
                while (position < paths.size && owners[position] < batch) position++
                if (position >= paths.size || owners[position] != batch) null
                else Pair(position, (if (horoscope) api.uploadImageFile(url, params, filePart("file", paths[position]))
                    else api.uploadProfileImageFile(url, params, filePart("file", paths[position]))).also { currentCall = it })
            } ?: break
            val stored = execute(call) != null
            // A position removed while its call was in flight was cancelled, and the queue moved up.
            if (call?.isCanceled == true) continue
            if (!stored) {
                showNotification(localized("failed_"), "")
                sendLocal(Intent("ImageUploadedAt").putExtra("ImageUploadedPosition", index).putExtra("ImageUploadStatus", false))
                return
            }
            val progress = synchronized(lock) {
                position++
                "$position/${paths.size}"
            }
            uploaded++
            if (!horoscope) {
                val preferences = AppPreferences.PreferencesProvider.getInstance(this)
                preferences.putPreference(2, (preferences.getPreference(0, "AddedPhotoCount") as Int) + 1, "AddedPhotoCount")
            }
            sendLocal(Intent("ImageUploadedAt").putExtra("ImageUploadedPosition", index).putExtra("ImageUploadStatus", true))
            showNotification(localized("upload_in_progress_"), progress)
        }
        showNotification(localized("upload_complete_"), uploaded.toString())
    }

    private fun uploadDocument(url: String, params: Map<String, RequestBody>, files: List<String>) {
        val api = api()
        showNotification(localized("upload_in_progress_"), "")
        val call = if (files.size > 1) api.uploadMultiTrustBadgeFile(url, params, filePart("file", files[0]), filePart("file2", files[1]))
            else api.uploadTrustBadgeFile(url, params, filePart("file", files[0]))
        synchronized(lock) { currentCall = call }
        val reply = try {
            call?.execute()?.body()
        } catch (e: IOException) {
            null
        }
        val stored = reply != null && reply.RESPONSECODE == 1 && reply.ERRCODE == 0
        showNotification(localized(if (stored) "upload_complete_" else "failed_"), "")
        sendLocal(Intent("ImageUploadedAt").putExtra("ImageUploadedPosition", 0).putExtra("ImageUploadStatus", stored))
        sendLocal(Intent("TrustBadgeUploadCompleted").putExtra("UploadStatus", stored).putExtra("MESSAGETEXT", reply?.MESSAGETEXT))
    }

    private fun sendLocal(intent: Intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun showNotification(status: String, info: String) {
        val channelId = getString(StringResourceIds.channel_system_comm_id)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(channelId, getString(StringResourceIds.upload_photos), NotificationManager.IMPORTANCE_LOW))
        }
        val views = RemoteViews(packageName, LayoutRes.image_upload_notification)
        views.setTextViewText(IdRes.upload_status, status)
        views.setTextViewText(IdRes.notification_info, info)
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(DrawableRes.ic_notify_logo)
            .setCustomContentView(views)
            .setOnlyAlertOnce(true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun isAppLanguage(expression: String, other: String, ignoreCase: Boolean): Boolean {
        val context: Context = applicationContext
        // The expression string is used as the name in the null-check failure. The language comparison
        // honours ignoreCase.
        Intrinsics.checkNotNullExpressionValue(context, expression)
        return AppUtils.AppHelper.getAppLanguage(context).equals(other, ignoreCase)
    }

    /**
     * A per-language string family (upload_in_progress_, upload_complete_, failed_, removed_) in the
     * app language; the families spell some languages two ways, and Tamil is the default.
     */
    private fun localized(family: String): String {
        val names = when {
            isAppLanguage("applicationContext", "en", true) -> listOf("en")
            isAppLanguage("applicationContext", "hi", true) -> listOf("hindi", "hi")
            isAppLanguage("applicationContext", "tl", true) -> listOf("telugu", "te")
            isAppLanguage("applicationContext", "bn", true) -> listOf("bengali")
            isAppLanguage("applicationContext", "mt", true) -> listOf("marathi")
            isAppLanguage("applicationContext", "or", true) -> listOf("oriya")
            isAppLanguage("applicationContext", "gj", true) -> listOf("gujarathi")
            isAppLanguage("applicationContext", "ml", true) -> listOf("malayalam")
            isAppLanguage("applicationContext", "kn", true) -> listOf("kanada")
            isAppLanguage("applicationContext", "pa", true) -> listOf("punjabi")
            else -> listOf("tamil")
        }
        val id = names.map { resources.getIdentifier(family + it, "string", packageName) }.firstOrNull { it != 0 }
        return if (id != null) getString(id) else ""
    }

    companion object {
        private const val NOTIFICATION_ID = 4004
    }
}
