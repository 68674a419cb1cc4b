package nortetor.app.common

import android.os.Looper
import androidx.collection.ArrayMap
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import nortetor.app.analytics.AppAnalyticsManager
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.api.ApiResponseListener
import nortetor.app.view.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ServerSocket

/** Diagnostics: crash restart and report, analytics events, API error events. */
@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun crashRestartsIntoSplashWhichReportsIt() {
        AppPreferences.PreferencesProvider.getInstance(app).putPreference(2, "M42", "MatriId")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

        val restart = shadowOf(app).nextStartedActivity
        assertEquals(SplashScreenActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("FromCrash", false))
        Robolectric.buildActivity(SplashScreenActivity::class.java, restart).create()

        val crashlytics = FirebaseCrashlytics.getInstance()
        assertTrue(crashlytics.exceptions.any { it.message == "boom" })
        assertTrue(crashlytics.customKeys.containsKey("BMCRASH##M42"))
        assertEquals("M42", crashlytics.userId)
        assertTrue(crashlytics.logLines.any { it.startsWith("Lang~~") })
    }

    @Test
    fun eventIsNamedAfterTheCategoryWithoutSpacesHyphensAndDots() {
        AppAnalyticsManager.EventTracker.logEvent(app, "Home Screen-v1.2", "open", "menu")

        val event = FirebaseAnalytics.getInstance(app).logged.last()
        assertEquals("HomeScreenv12", event.name)
        assertEquals("open", event.params.getString("action"))
        assertEquals("menu", event.params.getString("label"))
    }

    @Test
    fun failedApiCallIsReportedAsAnErrorEvent() {
        val port = ServerSocket(0).use { it.localPort }
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1:$port/").addConverterFactory(GsonConverterFactory.create()).build().create(ApiInterface::class.java)
        var failure: String? = null
        ApiClient.enqueueWithLogging(api.resendLoginOTP(ArrayMap()), object : ApiResponseListener {
            override fun onSuccess(code: Int, response: Response<*>, apiurl: String) {}
            override fun onError(code: Int, error: String, apiurl: String) { failure = error }
        }, 3, app)
        for (i in 0 until 500) {
            if (failure != null) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("1", failure)
        assertTrue(FirebaseAnalytics.getInstance(app).logged.any { it.name.startsWith("ErrorCode_") })
    }
}
