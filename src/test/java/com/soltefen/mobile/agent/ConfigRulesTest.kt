package com.soltefen.mobile.agent

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.soltefen.mobile.Agent
import com.soltefen.mobile.AgentTestSupport.await
import com.soltefen.mobile.AgentTestSupport.idle
import com.soltefen.mobile.AgentContext
import com.soltefen.mobile.D.ViewTraversal
import com.soltefen.mobile.ScreenInfo
import com.soltefen.mobile.masking.MaskingManager
import com.soltefen.mobile.settings.ConfigManager
import com.soltefen.mobile.settings.ConfigNode
import com.soltefen.mobile.settings.FilterParser
import com.soltefen.mobile.settings.LogicalOperator
import com.soltefen.mobile.settings.NestedQuery
import com.soltefen.mobile.util.MaskingModes
import nortetor.app.view.login.LoginActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import reportserver.ReportServerStandIn
import java.io.File

/** Configuration rules and fragment screens, on a report stand-in of their own. */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: ReportServerStandIn? = null

    class OffersFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: android.os.Bundle?): View =
            TextView(inflater.context).apply { text = "offers" }
    }

    @After
    fun stop() {
        Agent.context?.shutdown()
        server?.stop()
    }

    /** starts the SDK on a stand-in serving the data file plus [extra] */
    private fun start(extra: String, appId: String = "116"): AgentContext {
        val config = JSONObject(File("stubs/server/soltefen-config.json").readText())
        val more = JSONObject(extra)
        more.keys().forEach { config.put(it, more.get(it)) }
        server = ReportServerStandIn(File.createTempFile("soltefen", ".json").apply { writeText(config.toString()) }).apply { start(0) }
        return Agent.start(app, server!!.address(), appId)
    }

    @Test
    fun samplingRatiosDecideTheSessionAndTheDeviceKeepsItsDraw() {
        val decided = mutableListOf<Boolean>()
        ConfigManager.decideMonitorSession(app, null, 0, { decided.add(it) })
        ConfigManager.decideMonitorSession(app, 50, 100, { decided.add(it) })
        // the device ratio: raised from none to 100 % the device is in, and stays in while the ratio holds
        ConfigManager.decideMonitorSession(app, 100, null, { decided.add(it) })
        ConfigManager.decideMonitorSession(app, 100, null, { decided.add(it) })
        // lowered to 0 % it is out
        ConfigManager.decideMonitorSession(app, 0, null, { decided.add(it) })
        assertEquals(listOf(false, true, true, true, false), decided)
        val prefs = app.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE)
        assertEquals(0, prefs.getInt("deviceMonitorSessionRatio", -1))
        assertFalse(prefs.getBoolean("isDeviceMonitorSession", true))
    }

    @Test
    fun deviceOutsideTheFilterIsNotMonitored() {
        val agent = start("""{"device":{"filter":{"logicalOperator":"or","operands":[
            {"attribute":"osVersion","operator":"lt","value":"10"},{"attribute":"manufacturer","operator":"in","value":["acme","zeta"]}]}}}""")
        await { agent.config.currentConfig.has("isDeviceMonitored") }
        assertEquals(false, agent.config.currentConfig.getValue(true, "isDeviceMonitored"))
        assertEquals(false, agent.config.currentConfig.getValue(true, "monitorSession"))
        idle(2000)
        assertTrue(server!!.events().isEmpty())
        // the same device inside a filter
        val inside = NestedQuery(LogicalOperator.and, FilterParser.parseFilters(listOf(mapOf("attribute" to "osVersion", "operator" to "ge", "value" to "10"),
            mapOf("attribute" to "manufacturer", "operator" to "in", "value" to listOf("acme", "robolectric")))))
        assertTrue(inside.matches(agent.appInfo, HashSet<Any>()))
    }

    @Test
    fun serverValuesWinOverTheAssetsAndListsAdd() {
        val assets = ConfigNode(hashMapOf<String, Any>("reportEventIntervalSec" to 5, "diskBackup" to true,
            "sensitiveData" to hashMapOf("android" to hashMapOf("mode" to "input")), "whiteListScreens" to arrayListOf("Home")), 1, MaskingModes.instance)
        val merged = JSONObject(ConfigManager().mergeConfig(assets,
            """{"reportEventIntervalSec":1,"sensitiveData":{"android":{"views":[]}},"whiteListScreens":["Login"]}""", false))
        assertEquals(1, merged.getInt("reportEventIntervalSec"))
        assertTrue(merged.getBoolean("diskBackup"))
        assertEquals("input", merged.getJSONObject("sensitiveData").getJSONObject("android").getString("mode"))
        assertTrue(merged.getJSONObject("sensitiveData").getJSONObject("android").has("views"))
        assertEquals("[\"Home\",\"Login\"]", merged.getJSONArray("whiteListScreens").toString())
    }

    @Test
    fun allowedScreensListLeavesOnlyThoseScreensOpen() {
        val config = ConfigManager()
        config.loadConfiguration(0, """{"whiteListScreens":["LoginActivity"]}""")
        val masking = MaskingManager(app, ViewTraversal.ParentWalker<View>()).apply { applyConfiguration(config.currentConfig) }
        assertEquals(2, masking.maskStrategyFor(ScreenInfo.ScreenInfoData("LoginActivity", null, null)))
        assertEquals(5, masking.maskStrategyFor(ScreenInfo.ScreenInfoData("HomeScreenActivity", null, null)))
    }

    @Test
    fun unknownApplicationIsNotStarted() {
        val agent = start("{}", "")
        val notDefined = { ShadowLog.getLogs().any { it.msg.contains("No application configuration") } }
        await(notDefined)
        assertTrue(notDefined())
        assertTrue(server!!.requests().any { it.path == "/thickclient/key/" })
        assertNull(app.getSharedPreferences("SoltefenConfiguration.xml", Context.MODE_PRIVATE).getString("soltefen_configuration", null))
        assertFalse(agent.config.currentConfig.has("monitorSession"))
    }

    @Test
    fun fragmentShownOverAnActivityIsAScreenWithItsName() {
        val agent = start("{}")
        await { agent.config.currentConfig.has("encryptionPublicKey") }
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle(1000)
        login.supportFragmentManager.beginTransaction().add(android.R.id.content, OffersFragment()).commitNow()
        var screens = emptyList<String>()
        await {
            screens = server!!.events().map { JSONObject(it.json) }.filter { it.has("userEvent") }
                .map { it.getJSONObject("userEvent") }.filter { it.getString("action") == "View Loaded" }.map { it.getString("location") }
            screens.contains("OffersFragment")
        }
        // (androidx lifecycle's own ReportFragment, a platform fragment, is reported too)
        assertTrue(screens.contains("LoginActivity"))
        assertEquals("OffersFragment", screens.last())
    }

    @Test
    fun aPlainValueWhereASectionIsExpectedReadsAsAnEmptySection() {
        val config = ConfigNode(hashMapOf<String, Any>("crashRecording" to false), 1, MaskingModes.instance)
        assertEquals(false, config.getNode("crashRecording").getValue(false, "collectAllThreads"))
    }

    @Test
    fun deviceSectionWithoutAFilterIsMonitored() {
        val agent = start("""{"device":{"collectAll":true}}""")
        // the session starts: its crash handler is installed
        await { Thread.getDefaultUncaughtExceptionHandler() === agent.crashHandler }
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() === agent.crashHandler)
        assertFalse(agent.config.currentConfig.has("isDeviceMonitored"))
    }
}
