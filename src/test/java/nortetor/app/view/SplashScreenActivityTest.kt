package nortetor.app.view

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.collection.ArrayMap
import apiserver.ApiServerStandIn
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiInterface
import nortetor.app.model.entity.GetOTPParser
import nortetor.app.model.entity.OTPVerifyParser
import nortetor.app.view.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Launch and routing (SplashScreenActivity, ResponseHandler, SplashViewModel) and the language page's bridge. */
@RunWith(RobolectricTestRunner::class)
class SplashScreenActivityTest {
    private val server = ApiServerStandIn.shared()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var prefs: AppPreferences

    /** The store and the language are JVM-wide singletons; each test starts and leaves them empty. */
    @After
    fun forgetStore() {
        AppPreferences.mInstance = null
        AppUtils.appLanguage = ""
    }

    @Before
    fun freshStore() {
        AppPreferences.mInstance = null
        AppUtils.appLanguage = ""
        prefs = AppPreferences.PreferencesProvider.getInstance(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }

    /** Logs a number in through the API stand-in and stores what the OTP screen stores. */
    private fun signIn(mobile: String) {
        val api = ApiClient.getInstance().getRetrofit()!!.create(ApiInterface::class.java)
        val form = { kv: Map<String, String> -> ArrayMap<String, String>().apply { putAll(kv) } }
        val id = ApiClient.parseBody(api.getLoginOTP(form(mapOf("MOBILENO" to mobile))).execute(), GetOTPParser::class.java)!!.RESPONSE.MATRIID!!
        val otp = Regex("[0-9]{4}").find(server.lastSms(mobile))!!.value
        val verified = ApiClient.parseBody(api.verifyLoginOTP(form(mapOf("ID" to id, "OTP" to otp))).execute(), OTPVerifyParser::class.java)!!
        mapOf("LoggedIn" to true, "MatriId" to id, "RTN" to verified.RTN, "ATN" to verified.ATN, "MobileNo" to mobile, "AppLanguage" to "en")
            .forEach { prefs.putPreference(2, it.value, it.key) }
    }

    /** Starts the launcher, lets its delay pass and the stand-in reply; returns the screen it moved to. */
    private fun launch(intent: Intent = Intent(app, SplashScreenActivity::class.java)): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        for (i in 0 until 2000) {
            shadowOf(splash).nextStartedActivity?.let { return it }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        throw AssertionError("the splash moved nowhere")
    }

    @Test
    fun chosenLanguageWithoutLoginOpensLogin() {
        prefs.putPreference(2, "en", "AppLanguage")
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)
    }

    @Test
    fun storedLoginAutoLogsInToHome() {
        signIn("9876520001")
        val home = launch()
        assertEquals(HomeScreenActivity::class.java.name, home.component!!.className)
        assertTrue(home.hasExtra("FirebaseAction"))
        assertEquals(server.address() + "webapp/home?ID=" + server.member("9876520001").matriId, prefs.getPreference("", "WebViewUrl"))
    }

    @Test
    fun staleTokenGetsANewOneAndRetries() {
        signIn("9876520002")
        prefs.putPreference(2, "stale", "ATN")
        assertEquals(HomeScreenActivity::class.java.name, launch().component!!.className)
        assertNotEquals("stale", prefs.getPreference("", "ATN"))
    }

    @Test
    fun deepLinkOfTheStoredMemberAutoLogsInAndAnotherMemberLogsOut() {
        signIn("9876520004")
        val id = server.member("9876520004").matriId
        val own = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/profile/view?ID=$id&MSGTYPE=3")))
        assertEquals(HomeScreenActivity::class.java.name, own.component!!.className)
        assertEquals(3, own.getIntExtra("MessageType", 0))
        val other = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/profile/view?ID=X1&MSGTYPE=3")))
        assertEquals(LoginActivity::class.java.name, other.component!!.className)
        assertFalse(prefs.getPreference(false, "LoggedIn") as Boolean)
    }

    @Test
    fun deactivatedProfileLogsOutToLoginWithThePopup() {
        signIn("9876520003")
        server.member("9876520003").deactivated = true
        val login = launch()
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("1", login.getStringExtra("ProfileActivateStatus"))
        assertEquals(server.supportCallNumber, login.getStringExtra("CallNum"))
        assertFalse(prefs.getPreference(false, "LoggedIn") as Boolean)
        assertEquals("9876520003", prefs.getPreference("", "MobileNo"))

        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun languagePageChangeLanguageStoresItAndOpensLogin() {
        val page = Robolectric.buildActivity(LanguageWebViewActivity::class.java).setup().get()
        assertTrue(shadowOf(page.binding.webView).lastLoadedUrl.startsWith(server.address()))
        LanguageWebViewActivity.WebAppBridge().onResponse("""{"event_name":"change_language","lang":"en"}""")
        assertEquals("en", prefs.getPreference("", "AppLanguage"))
        assertEquals(false, prefs.getPreference(true, "Language"))
        assertEquals(LoginActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }
}
