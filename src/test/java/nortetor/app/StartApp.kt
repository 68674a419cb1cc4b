package nortetor.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import apiserver.ApiServerStandIn
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import nortetor.app.view.LanguageWebViewActivity
import nortetor.app.view.SplashScreenActivity
import nortetor.app.view.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app the way its host would (README, "Start the app"): the launcher activity, then each
 * screen it moves to, printing what each shows. The host's parts are done here: the API server (the
 * stand-in), the language page's bridge message, typing the number, the SMS with the OTP and the device id. It asserts
 * nothing; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val server = ApiServerStandIn.shared()
    private val app = RuntimeEnvironment.getApplication()
    private val mobile = "9876500001"

    @Test
    fun start() {
        // A device has an ANDROID_ID; Robolectric's has none until the host gives it one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
        println("First run")
        var screen = open(Intent(app, SplashScreenActivity::class.java))
        screen = open(next())
        if (screen is LanguageWebViewActivity) {
            LanguageWebViewActivity.WebAppBridge().onResponse("""{"event_name":"change_language","lang":"en"}""")
            screen = open(next())
        }
        if (screen is LoginActivity) {
            idle(Duration.ofSeconds(1))
            screen.binding.inputEdit.setText(mobile)
            screen.binding.contentFrame.performClick()
            screen = open(next())
            app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.lastSms(mobile)))
            open(next())
        }
        println("Second start, with the stored login")
        open(Intent(app, SplashScreenActivity::class.java))
        open(next())
    }

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /** Waits (the splash's delay, the server's replies) until the app starts another activity. */
    private fun next(): Intent {
        idle(Duration.ofSeconds(3))
        for (i in 0 until 2000) {
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(5)
            idle(Duration.ofMillis(100))
        }
        throw IllegalStateException("the app stays on this screen")
    }

    private fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle(Duration.ofMillis(500))
        println("-> " + type.simpleName)
        texts(activity.window.decorView)
        return activity
    }

    private fun texts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("   " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
