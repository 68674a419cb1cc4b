/*
 * Builds and refreshes a custom countdown notification with a banner image and six timer digits.
 * buildNotification must run first: it stores the payload, dismiss intent and builder that
 * updateTimer later reuses, and updateTimer does nothing until then. Each call turns milliseconds
 * into an "hhmmss" string with formatTime and rebuilds both RemoteViews from it and from whatever
 * bitmaps BannerPrefetch has stored so far. updateTimer then reposts the result under id 4003.
 * Image downloads run in the background and fill expandedBitmap and collapsedBitmap, and later
 * ticks pick them up.
 */
package nortetor.app.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import nortetor.app.ColorRes
import nortetor.app.DrawableRes
import nortetor.app.IdRes
import nortetor.app.LayoutRes
import nortetor.app.view.SplashScreenActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TimerNotification(applicationContext: Context) {

    lateinit var data: TNotication

    /**
     * Set from an IO coroutine by BannerPrefetch and read when the views are rebuilt; null means
     * no image yet, and the image view is then set to no bitmap.
     */
    var expandedBitmap: Bitmap? = null
    var collapsedBitmap: Bitmap? = null

    /**
     * Kept so each tick changes only the content views of the same builder, leaving the icon,
     * intents and actions set once.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    private var contentIntent: PendingIntent? = null
    private var dismissIntent: PendingIntent? = null
    internal val context: Context = applicationContext

    fun buildNotification(
        notificationData: TNotication,
        dismissIntent: PendingIntent
    ): Notification {

        this.data = notificationData
        this.dismissIntent = dismissIntent

        val notificationIntent = Intent(context, SplashScreenActivity::class.java).apply {
            putExtra("StopService", true)
            putExtra("FromPushNotify", true)
            putExtra("MessageType", notificationData.msgType)
            putExtra("SenderId", notificationData.senderId)
            this.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val notificationFlag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }

        // The request code is the current time truncated to Int plus one, so builds at different
        // moments get different codes; FLAG_ONE_SHOT lets the tap intent fire only once.
        contentIntent = TaskStackBuilder.create(context).apply {
            addNextIntent(notificationIntent)
        }.getPendingIntent(System.currentTimeMillis().toInt() + 1, notificationFlag or PendingIntent.FLAG_ONE_SHOT, Bundle())

        val interval: Long = notificationData.time.toLong()
        val timer = formatTime(interval)

        // The download is not awaited, so the views built just below may still have null bitmaps;
        // ticks of updateTimer after it finishes show the images.
        GlobalScope.launch(Dispatchers.IO) {
            BannerPrefetch(
                this@TimerNotification,
                notificationData.bitmaps,
                notificationData.bitmapcollapse
            ).prefetch()
        }

        val expandedViews = buildExpandedViews(timer)
        val collapsedViews = buildCollapsedViews(timer)

        notificationBuilder = NotificationCompat.Builder(context, "channel02").apply {
            setSmallIcon(DrawableRes.ic_notify_logo)
            setColor(ContextCompat.getColor(context, ColorRes.splash_bg))
            setCustomContentView(collapsedViews)
            setCustomBigContentView(expandedViews)
            setContentIntent(contentIntent)
            setDeleteIntent(dismissIntent)
            // Timer updates repost this notification every second, and this keeps those reposts
            // from alerting again.
            setOnlyAlertOnce(true)
            addAction(
                DrawableRes.x_notification,
                "",
                dismissIntent
            )
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
        }
        // The channel is created before the notification is returned; creating a channel that
        // already exists keeps its current settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "channel02",
                "Timer Channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = NotificationManagerCompat.from(context)
            manager.createNotificationChannel(notificationChannel)
        }
        return notificationBuilder!!.build()
    }

    /**
     * Requires data to be set by buildNotification and timer to have at least six characters, one
     * per digit view; formatTime gives exactly six for non-negative input.
     */
    fun buildCollapsedViews(timer: String): RemoteViews {
        return RemoteViews(context.packageName, LayoutRes.view_collapsed_notification).apply {
            setTextViewText(IdRes.tv_day, data.title)
            setTextViewText(IdRes.tv_offer, data.title1)
            setImageViewBitmap(IdRes.image, collapsedBitmap)
            setTextViewText(IdRes.tv_timer1, timer[0].toString())
            setTextViewText(IdRes.tv_timer2, timer[1].toString())
            setTextViewText(IdRes.tv_timer3, timer[2].toString())
            setTextViewText(IdRes.tv_timer4, timer[3].toString())
            setTextViewText(IdRes.tv_timer5, timer[4].toString())
            setTextViewText(IdRes.tv_timer6, timer[5].toString())
        }
    }

    fun buildExpandedViews(timer: String): RemoteViews {
        return RemoteViews(context.packageName, LayoutRes.view_expanded_notification).apply {
            setTextViewText(IdRes.text_day, data.title)
            setTextViewText(IdRes.tv_offer, data.title1)
            setTextViewText(IdRes.tv_off, data.offer)
            setTextViewText(IdRes.tv_of, data.offer1)
            setImageViewBitmap(IdRes.img, expandedBitmap)
            // The cancel icon sends the same dismiss broadcast as the action button and the delete
            // intent.
            setOnClickPendingIntent(IdRes.img_cancel, dismissIntent)
            setTextViewText(IdRes.tv_timer1, timer[0].toString())
            setTextViewText(IdRes.tv_timer2, timer[1].toString())
            setTextViewText(IdRes.tv_timer3, timer[2].toString())
            setTextViewText(IdRes.tv_timer4, timer[3].toString())
            setTextViewText(IdRes.tv_timer5, timer[4].toString())
            setTextViewText(IdRes.tv_timer6, timer[5].toString())
        }
    }

    fun updateTimer(
        time: Int,
    ) {
        if (notificationBuilder == null) {
            return
        }
        // Banners may still be missing if the first download has not finished or failed
        if (collapsedBitmap == null || expandedBitmap == null) {
            // While images are missing, a new prefetch may start each second; each one skips any
            // field already filled when it checks it.
            GlobalScope.launch(Dispatchers.IO) {
                BannerPrefetch(
                    this@TimerNotification,
                    data.bitmaps,
                    data.bitmapcollapse
                ).prefetch()
            }
        }
        val interval: Long = time.toLong()
        val timer = formatTime(interval)

        val expandedViews = buildExpandedViews(timer)
        val collapsedViews = buildCollapsedViews(timer)

        notificationBuilder!!.setCustomContentView(collapsedViews)
        notificationBuilder!!.setCustomBigContentView(expandedViews)
        val manager =
            ContextCompat.getSystemService(context, NotificationManager::class.java) as NotificationManager
        // On releases before N_MR1 no update is posted, so the notification keeps the text it was
        // built with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Id 4003 matches the id TimerNotificationWorker passes to ForegroundInfo, so this
            // replaces the foreground notification in place.
            manager.notify(
                4003,
                notificationBuilder?.build()
            )
        }
    }

    /**
     * Removes the notification by the same id 4003 used when posting.
     */
    fun cancelNotification() {
        (ContextCompat.getSystemService(context, NotificationManager::class.java) as NotificationManager)
            .cancel(4003)
    }

    companion object {
        // Six digits "hhmmss", one per timer view
        fun formatTime(interval: Long): String {
            // Hours wrap at 24 and each part is floored: 3,725,000 ms gives 1 h, 2 min, 5 s, so
            // "010205", and 90,061,000 ms gives "010101".
            val hours = ((interval / (1000 * 60 * 60)) % 24).toInt()
            val minutes = ((interval / (1000 * 60)) % 60).toInt()
            val seconds = (interval / 1000).toInt() % 60
            return "${hours.toLong().pad()}${minutes.toLong().pad()}${seconds.toLong().pad()}"
        }

        /**
         * Left-pads a value to two digits: 0 becomes "00", 7 becomes "07", and 10 to 99 pass
         * unchanged.
         */
        fun Long.pad(): String {
            return when {
                this == 0L -> "00"
                this / 10 == 0L -> "0$this"
                else -> "$this"
            }
        }

    }
}
