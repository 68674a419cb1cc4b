package nortetor.app.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import nortetor.app.ColorRes
import nortetor.app.DrawableRes
import nortetor.app.StringResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.view.SplashScreenActivity

/**
 * Receives the pushes: a message with an "endTime" starts the timer notification, any other
 * becomes a notification whose tap opens the splash with the push extras it reads.
 */
class MessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Stored as FcmTokenListener stores a fetched token; an empty or "null" token is not kept.
        if (token != "null" && token != "") {
            AppPreferences.PreferencesProvider.getInstance(applicationContext).putPreference(1, token, "FCMToken")
            AppUtils.fcmToken = token
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        if (!data["endTime"].isNullOrEmpty()) {
            startTimerNotification(applicationContext, data)
        } else {
            showNotification(remoteMessage)
        }
    }

    private fun showNotification(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        val title = remoteMessage.notification?.title ?: data["title"] ?: ""
        val body = remoteMessage.notification?.body ?: data["body"] ?: ""
        val image = remoteMessage.notification?.imageUrl?.toString() ?: data["image"]
        val notifyId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

        val intent = Intent(this, SplashScreenActivity::class.java).apply {
            putExtra("FromPushNotify", true)
            putExtra("KeyUniqueId", notifyId)
            putExtra("MessageType", data["MessageType"]?.toIntOrNull() ?: 0)
            putExtra("SenderId", data["SenderId"] ?: remoteMessage.senderId)
            putExtra("FirebaseAction", data["FirebaseAction"])
            putExtra("CustomerSupportNo", data["CustomerSupportNo"])
            putExtra(AppUtils.pnLandingTypeKey, data[AppUtils.pnLandingTypeKey]?.toIntOrNull() ?: 0)
            putExtra(AppUtils.webUrlKey, data[AppUtils.webUrlKey])
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val channelId = getString(StringResourceIds.channel_system_comm_id)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(DrawableRes.ic_notify_logo)
            .setColor(getColor(ColorRes.splash_bg))
            .setContentTitle(AppUtils.AppHelper.toSpannedHtml(title))
            .setContentText(AppUtils.AppHelper.toSpannedHtml(body))
            .setStyle(NotificationCompat.BigTextStyle().bigText(AppUtils.AppHelper.toSpannedHtml(body)))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
        if (!image.isNullOrEmpty()) {
            val bitmap = AppUtils.AppHelper.getBitmapFromUrl(image)
            if (bitmap != null) {
                builder.setLargeIcon(bitmap)
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
            }
        }

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(channelId, getString(StringResourceIds.app_name), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        manager.notify(notifyId, builder.build())
    }

    companion object {
        /** Enqueues TimerNotificationWorker under its unique name, replacing a running timer. */
        fun startTimerNotification(context: Context, data: Map<String, String>) {
            val input = Data.Builder()
            for (key in listOf("endTime", "title", "titleOne", "offer", "offerOne", "timerimage", "timerimage1", "SenderId")) {
                input.putString(key, data[key])
            }
            input.putInt("MessageType", data["MessageType"]?.toIntOrNull() ?: 0)
            val request = OneTimeWorkRequest.Builder(TimerNotificationWorker::class.java)
                .setInputData(input.build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("TimerNotification", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
