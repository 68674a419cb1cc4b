package nortetor.app.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import nortetor.app.await
import nortetor.app.model.AppPreferences
import nortetor.app.view.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push notifications: the push host delivers a message to the messaging service. */
@RunWith(RobolectricTestRunner::class)
class MessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MessagingService::class.java).create().get()

    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun messageBecomesNotificationWhoseTapOpensSplashWithPushExtras() {
        service.onMessageReceived(message("title" to "New interest", "body" to "Someone likes you",
            "MessageType" to "7", "SenderId" to "M123", "PNLandingType" to "10", "WebUrl" to "http://127.0.0.1/offer"))

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("system_communication", posted.channelId)
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashScreenActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("FromPushNotify", false))
        assertEquals(7, intent.getIntExtra("MessageType", 0))
        assertEquals("M123", intent.getStringExtra("SenderId"))
        assertEquals(10, intent.getIntExtra("PNLandingType", 0))
        assertEquals("http://127.0.0.1/offer", intent.getStringExtra("WebUrl"))
        assertTrue(intent.getIntExtra("KeyUniqueId", -1) != -1)
    }

    @Test
    fun hostBroadcastReachesTheServiceAndIsNotified() {
        app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("title", "Match").putExtra("body", "A new match"))
        val started = await { shadowOf(app).nextStartedService }
        Robolectric.buildService(MessagingService::class.java, started).create().startCommand(0, 1)
        val posted = await { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull() }
        assertEquals("Match", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun timerMessageEnqueuesTheTimerWork() {
        service.onMessageReceived(message("endTime" to "01-01-2000 00:00:00", "title" to "Offer"))

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("TimerNotification").get()
        assertEquals(1, work.size)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun newTokenIsStoredButAnEmptyOneIsNot() {
        val prefs = AppPreferences.PreferencesProvider.getInstance(app)
        service.onNewToken("tok-1")
        service.onNewToken("")
        assertEquals("tok-1", prefs.getPreference("", "FCMToken"))
    }
}
