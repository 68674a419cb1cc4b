/*
 * Runs a countdown as a foreground WorkManager job. It reads the payload from inputData and builds
 * the TimerNotification. It then ticks once per wall-clock second, posting the remaining time
 * until that reaches zero or the work is stopped. The remaining time is recomputed each tick from
 * the current date and the endTime input rather than counted down. A broadcast receiver registered
 * for the whole run lets the notification's dismiss actions cancel the work and remove the
 * notification, and it is unregistered before doWork returns.
 */
package nortetor.app.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.ForegroundInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.text.SimpleDateFormat
import java.util.Date
import nortetor.app.common.AppUtils

class TimerNotificationWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        Log.e("WORKER", "STARTED...")

        // From Android 13 a context-registered receiver must state whether it is exported; the
        // other branch covers older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(
                cancelReceiver,
                IntentFilter("cancelNotification"),
                Context.RECEIVER_EXPORTED
            )
        } else {
            applicationContext.registerReceiver(
                cancelReceiver,
                IntentFilter("cancelNotification")
            )
        }

        timerNotification = TimerNotification(applicationContext)
        // String templates turn a missing key into the text "null" instead of failing.
        endTime = "${inputData.getString("endTime")}"
        remainingMillis = calculateRemainingMillis(Date())
        val title = "${inputData.getString("title")}"
        val titleOne = "${inputData.getString("titleOne")}"
        val offer = "${inputData.getString("offer")}"
        val offerOne = "${inputData.getString("offerOne")}"
        val timerImage = "${inputData.getString("timerimage")}"
        val timerImageOne = "${inputData.getString("timerimage1")}"
        val time = calculateRemainingMillis(Date())
        val messageType = inputData.getInt("MessageType", 0)
        val senderId = "${inputData.getString("SenderId")}"

        val notificationData = TNotication(
            title,
            titleOne,
            offer,
            offerOne,
            timerImage,
            timerImageOne,
            time,
            messageType,
            senderId
        )

        // If the end time has already passed, no notification is shown; the worker only
        // unregisters the receiver and succeeds.
        if (remainingMillis > 0) {
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_CANCEL_CURRENT
            }
            val customIntent = Intent("cancelNotification").apply {
                `package` = applicationContext.packageName
                putExtra("CANCEL", "TRUE1")
            }
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier dismiss intent for the
            // same action, and setting the package delivers the broadcast only to this app.
            val dismissIntent = PendingIntent.getBroadcast(applicationContext, 0, customIntent, flag)
            val notification = timerNotification.buildNotification(notificationData, dismissIntent!!)
            val foreground = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                ForegroundInfo(4003, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                ForegroundInfo(
                    4003,
                    notification
                )
            }
            setForegroundAsync(foreground)
            Log.e("WORKER", remainingMillis.toString())
            // Tick once per second, aligned to the start of each wall-clock second
            val oneSecond = 1000L
            // With the clock at 345 ms past a second, this gives 1000 - 345 = 655 ms, so the first
            // tick lands on the next whole second.
            val initialDelay = oneSecond - (Date().time % oneSecond)
            Thread.sleep(initialDelay)

            while (true) {
                val currentTime = Date()
                val msUntilNextSecond = oneSecond - (currentTime.time % oneSecond)
                val remainingMillis = calculateRemainingMillis(currentTime)
                Log.e("WORKER -> RUNNING", remainingMillis.toString())
                timerNotification.updateTimer(remainingMillis)
                Thread.sleep(msUntilNextSecond)

                // The check follows the sleep, so the tick showing zero or less is still posted,
                // and a stop is noticed within about a second.
                if (remainingMillis <= 0 || isStopped) break
            }

            timerNotification.cancelNotification()
        }
        applicationContext.unregisterReceiver(cancelReceiver)
        Log.e("WORKER", "Ended...")
        return Result.success()
    }

    override fun onStopped() {
        Log.e("WORKER", "Stopped")
        super.onStopped()
    }

    /**
     * Formats the date with dateFormat and passes it with endTime to getTimeDifference; the result
     * is truncated to Int and read as milliseconds by formatTime.
     */
    fun calculateRemainingMillis(date: Date): Int {
        val nowDate = dateFormat.format(date)
        return AppUtils.AppHelper.getTimeDifference(nowDate!!, endTime).toInt()
    }

    lateinit var timerNotification: TimerNotification
    private var remainingMillis = 100000
    private var endTime = ""
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss")

    private val cancelReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.e("WORKER", "STOPPED FROM BROADCAST")
            // Cancel the timer work and remove its notification
            val appContext = applicationContext
            Log.e("WORKER", "STOPPED...")
            // Cancelling the unique work named "TimerNotification" marks a worker enqueued under
            // that name as stopped, so its loop exits at the next isStopped check; the
            // notification is removed here at once.
            WorkManager.getInstance(appContext).cancelUniqueWork("TimerNotification")
            (ContextCompat.getSystemService(appContext, NotificationManager::class.java) as NotificationManager)
                .cancel(4003)
        }
    }
}
