package nortetor.app.view.login

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import apiserver.ApiServerStandIn
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import nortetor.app.R
import nortetor.app.await
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.view.HomeScreenActivity
import nortetor.app.view.LanguageDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The language sheet, login with the mobile number and OTP verification, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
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
    fun languageChosen() {
        AppPreferences.mInstance = null
        AppUtils.appLanguage = ""
        prefs = AppPreferences.PreferencesProvider.getInstance(app)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        prefs.putPreference(2, "en", "AppLanguage")
    }

    private fun login(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        await { login.binding.recyclerView.adapter!!.itemCount.takeIf { it > 0 } }
        return login
    }

    private fun requestOtp(login: LoginActivity, mobile: String): Intent {
        login.binding.inputEdit.setText(mobile)
        login.binding.contentFrame.performClick()
        return await { shadowOf(login).nextStartedActivity }
    }

    private fun otpScreen(mobile: String, limit: Int = 3): LoginOTPVerifyActivity {
        val intent = requestOtp(login(), mobile).putExtra("OTPLimit", limit)
        return Robolectric.buildActivity(LoginOTPVerifyActivity::class.java, intent).setup().get()
    }

    @Test
    fun mobileNumberRequestsTheOtpAndOpensTheOtpScreen() {
        val otp = requestOtp(login(), "9876530001")
        assertEquals(LoginOTPVerifyActivity::class.java.name, otp.component!!.className)
        assertEquals(server.otpLimit, otp.getIntExtra("OTPLimit", 0))
        assertEquals("9876530001", otp.getStringExtra("MobileNo"))
        assertEquals(server.member("9876530001").matriId, prefs.getPreference("", "MatriId"))
        assertEquals("91", prefs.getPreference("", AppUtils.countryCodeKey))
    }

    @Test
    fun invalidNumberShowsTheInvalidState() {
        val login = login()
        login.binding.inputEdit.setText("12")
        login.binding.contentFrame.performClick()
        assertEquals(View.VISIBLE, login.binding.linkText.visibility)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun languageSheetSwitchesTheLanguageAndRestartsTheScreen() {
        val login = login()
        login.binding.rightIcon.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = login.supportFragmentManager.findFragmentByTag("ChangeLang") as LanguageDialogFragment
        sheet.mBinding.rootFrame.performClick()
        assertEquals("tm", prefs.getPreference("", "AppLanguage"))
        assertEquals(LoginActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun otpFromTheSmsVerifiesAndOpensHome() {
        val screen = otpScreen("9876530002")
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.lastSms("9876530002")))
        val home = await { shadowOf(screen).nextStartedActivity }
        assertEquals(HomeScreenActivity::class.java.name, home.component!!.className)
        assertEquals(true, prefs.getPreference(false, "LoggedIn"))
    }

    @Test
    fun pastedWrongOtpShowsTheMessage() {
        val screen = otpScreen("9876530003")
        val right = Regex("[0-9]{4}").find(server.lastSms("9876530003"))!!.value
        val wrong = ((right.toInt() + 1) % 10000).toString().padStart(4, '0')
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("otp", wrong))
        screen.mBinding.etNo1.onTextContextMenuItem(android.R.id.paste)
        assertEquals(wrong.substring(3), screen.mBinding.etNo4.text.toString())
        screen.mBinding.frameLayout.performClick()
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.enter_correct_otp) } }
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun otpWithAFieldNeverTypedAsksForTheOtpWithoutARequest() {
        val screen = otpScreen("9876530005")
        screen.mBinding.etNo1.setText("4")
        screen.mBinding.etNo2.setText("8")
        screen.mBinding.etNo3.setText("2")
        screen.mBinding.frameLayout.performClick()
        assertEquals(app.getString(R.string.please_enter_otp), ShadowToast.getTextOfLatestToast())
        assertFalse(screen.mViewModel.isSubmitClicked)
    }

    @Test
    fun resendIsOfferedAfter30SecondsAndCappedByTheLimit() {
        val screen = otpScreen("9876530004", limit = 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(View.VISIBLE, screen.mBinding.resendRequest.visibility)
        repeat(2) {
            val shown = ShadowToast.shownToastCount()
            screen.mBinding.headerLayout.performClick()
            await { ShadowToast.getTextOfLatestToast().takeIf { ShadowToast.shownToastCount() > shown } }
            assertEquals(app.getString(R.string.otp_sent_again), ShadowToast.getTextOfLatestToast())
        }
        screen.mBinding.headerLayout.performClick()
        assertEquals(app.getString(R.string.max_otp_reached), ShadowToast.getTextOfLatestToast())
    }
}
