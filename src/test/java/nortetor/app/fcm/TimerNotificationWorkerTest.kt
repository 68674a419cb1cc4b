package nortetor.app.fcm

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** The timer notification counts down until its end time or the cancel broadcast. */
@RunWith(RobolectricTestRunner::class)
class TimerNotificationWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun start(secondsFromNow: Int) = MessagingService.startTimerNotification(app, mapOf(
        "endTime" to SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Date(System.currentTimeMillis() + secondsFromNow * 1000L)),
        "title" to "Today only", "offer" to "50%", "MessageType" to "3", "SenderId" to "S1"))

    private fun state() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("TimerNotification").get().single().state

    /** Idles the main looper until the condition holds (at most ~10 s). */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out, work " + WorkManager.getInstance(app).getWorkInfosForUniqueWork("TimerNotification").get())
    }

    private fun cancelReceivers() = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction("cancelNotification") }

    @Test
    fun ticksUntilTheEndTimeThenEnds() {
        start(3)
        waitFor { notifications.getNotification(4003) != null }
        val timer = notifications.getNotification(4003)
        assertNotNull(timer.contentView)
        assertEquals("channel02", timer.channelId)
        waitFor { state() == WorkInfo.State.SUCCEEDED }
        assertEquals(null, notifications.getNotification(4003))
        assertEquals(0, cancelReceivers())
    }

    @Test
    fun cancelBroadcastStopsTheTimer() {
        start(60)
        waitFor { notifications.getNotification(4003) != null }
        app.sendBroadcast(Intent("cancelNotification").setPackage(app.packageName))
        waitFor { state() == WorkInfo.State.CANCELLED && notifications.getNotification(4003) == null }
        waitFor { cancelReceivers() == 0 }
    }

    @Test
    fun pastEndTimeShowsNothingAndLeavesNoReceiver() {
        start(-5)
        waitFor { state() == WorkInfo.State.SUCCEEDED }
        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(0, cancelReceivers())
    }
}
