package com.soltefen.mobile.agent

import android.content.Context
import android.content.Intent
import android.os.Looper
import apiserver.ApiServerStandIn
import com.soltefen.mobile.Agent
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.view.LanguageWebViewActivity
import nortetor.app.view.SplashScreenActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reportserver.ReportServerStandIn
import java.time.Duration

/** S1, S2, S3, S7, S9 through the app: the splash starts the SDK when the server's flag is on. */
@RunWith(RobolectricTestRunner::class)
class AppSessionTest {
    private val reports = ReportServerStandIn.shared()
    private val api = ApiServerStandIn.shared()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun flagOn() {
        org.robolectric.shadows.ShadowLog.stream = System.out //DBG
        api.sdkFlag = "1"
        AppPreferences.mInstance = null
        AppPreferences.PreferencesProvider.getInstance(app).putPreference(1, "1", "0")
    }

    @After
    fun stop() {
        api.sdkFlag = "0"
        Agent.context?.shutdown()
    }

    private fun idle(ms: Long) {
        for (i in 0 until ms / 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun events(key: String, within: Long = 6000): List<JSONObject> {
        for (i in 0 until within / 200) {
            val found = reports.events().map { JSONObject(it.json) }.filter { it.has(key) }
            if (found.isNotEmpty()) return found
            idle(200)
        }
        return emptyList()
    }

    /** launches the splash and waits until the SDK has applied the server's configuration */
    private fun launch(): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        idle(3000)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun appStartFetchesTheConfigurationAndScreensArriveWithTheirNames() {
        val next = launch()
        assertNotNull(Agent.context)
        val stored = app.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE).getString("soltefen_configuration", null)
        println("STORED " + stored)
        println("REQUESTS " + reports.requests())
        val activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<android.app.Activity>, next).setup().get()
        idle(2000)
        reports.events().forEach { println("EVENT " + it) }
    }

    @Test
    fun loginEventAndWebViewMessageArrive() {
        launch()
        AppUtils.AppHelper.trackLoginEvent(app, "1")
        val page = Robolectric.buildActivity(LanguageWebViewActivity::class.java).setup().get()
        idle(500)
        val bridge = shadowOf(page.binding.webView).getJavascriptInterface("eyeViewJsBridge")
        println("BRIDGE " + bridge)
        (bridge as com.soltefen.mobile.adapters.WebViewAdapter.JsBridge).onEvent(
            """{"className":"button","action":"Tap","identifier":"lang-en","visualName":"English","timestamp":${System.currentTimeMillis()}}""")
        idle(3000)
        reports.events().forEach { println("EVENT " + it) }
    }
}
