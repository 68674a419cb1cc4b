package com.soltefen.mobile.agent

import android.content.Context
import android.webkit.WebView
import apiserver.ApiServerStandIn
import com.soltefen.mobile.Agent
import com.soltefen.mobile.AgentTestSupport.await
import com.soltefen.mobile.AgentTestSupport.idle
import com.soltefen.mobile.adapters.WebViewAdapter
import nortetor.app.common.AppUtils
import nortetor.app.model.AppPreferences
import nortetor.app.view.LanguageWebViewActivity
import nortetor.app.view.SplashScreenActivity
import nortetor.app.view.login.LoginActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import reportserver.ReportServerStandIn

/** Start, configuration, screens, upload and custom events through the app: the splash starts the SDK when the server's flag is on. */
@RunWith(RobolectricTestRunner::class)
class AppSessionTest {
    private val reports = ReportServerStandIn.shared()
    private val api = ApiServerStandIn.shared()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun flagOn() {
        api.sdkFlag = "1"
        AppPreferences.mInstance = null
        AppPreferences.PreferencesProvider.getInstance(app).putPreference(2, "1", "0")
    }

    @After
    fun stop() {
        api.sdkFlag = "0"
        Agent.context?.shutdown()
    }

    /** the payloads under [key] of this session's events at the stand-in, waiting until [done] */
    private fun arrived(key: String, done: (List<JSONObject>) -> Boolean = { it.isNotEmpty() }): List<JSONObject> {
        val session = Agent.context!!.sessionIdProvider.sessionId
        var found = emptyList<JSONObject>()
        await {
            found = reports.events().filter { it.sessionId == session }.map { JSONObject(it.json) }
                .filter { it.has(key) }.map { it.getJSONObject(key) }
            done(found)
        }
        return found
    }

    /** starts the launcher; with no language chosen yet it moves to the language page, once the SDK runs */
    private fun launch(): LanguageWebViewActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        idle(3000)
        await { shadowOf(splash).peekNextStartedActivity() != null && Agent.context?.config?.currentConfig?.has("encryptionPublicKey") == true }
        val page = Robolectric.buildActivity(LanguageWebViewActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        idle(1000)
        return page
    }

    @Test
    fun appStartFetchesTheConfigurationAndScreensArriveWithTheirNames() {
        launch()
        val stored = app.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE).getString("soltefen_configuration", null)!!
        assertTrue(JSONObject(stored).getBoolean("monitorSession"))
        assertFalse(stored.contains("encryptionPublicKey"))
        val asked = reports.requests().map { it.path }
        assertTrue(asked.contains("/thickclient/key/116") && asked.contains("/thickclient/configuration/116"))

        // the language page's choice moves the app on to the login screen
        LanguageWebViewActivity.WebAppBridge().onResponse("""{"event_name":"change_language","lang":"en"}""")
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        Robolectric.buildActivity(LoginActivity::class.java, login).setup()
        val screens = arrived("userEvent") { found -> found.any { it.getString("location") == "LoginActivity" } }
            .filter { it.getString("action") == "View Loaded" }.map { it.getString("location") }
        assertEquals(listOf("LanguageWebViewActivity", "LoginActivity"), screens.filter { it.endsWith("Activity") })
    }

    @Test
    fun loginEventAndWebViewMessageArrive() {
        val page = launch()
        AppPreferences.PreferencesProvider.getInstance(app).putPreference(2, "M123", "MatriId")
        AppUtils.AppHelper.trackLoginEvent(app, "1")
        val custom = arrived("custom").single()
        assertEquals("BasicInfo", custom.getString("name"))
        assertEquals("M123", custom.getJSONObject("parameters").getString("MatriId"))

        // the page reports typing through the bridge the SDK put on the web view
        val web: WebView = page.binding.webView
        val bridge = shadowOf(web).getJavascriptInterface("eyeViewJsBridge") as WebViewAdapter.JsBridge
        bridge.onEvent("""{"className":"input","action":"SetText","identifier":"search","input":"abc","timestamp":${System.currentTimeMillis()}}""")
        val dom = arrived("domEvent").single()
        assertEquals("SetText", dom.getString("action"))
        assertEquals("LanguageWebViewActivity", dom.getString("location"))
        assertEquals("search", dom.getJSONObject("view").getString("id"))
    }
}
