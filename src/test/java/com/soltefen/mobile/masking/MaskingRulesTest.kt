package com.soltefen.mobile.masking

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.soltefen.mobile.D.ViewTraversal
import com.soltefen.mobile.ScreenInfo
import com.soltefen.mobile.settings.ConfigNode
import com.soltefen.mobile.util.JsonUtils
import com.soltefen.mobile.util.MaskingModes
import nortetor.app.IdRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The configuration's sensitiveData rules as MaskingManager applies them to views of a screen. */
@RunWith(RobolectricTestRunner::class)
class MaskingRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = MaskingManager(app, ViewTraversal.ParentWalker<View>()).apply {
        applyConfiguration(ConfigNode(JsonUtils.toMap("""{"sensitiveData":{"android":{
            "global":{"mask_views":[{"id":"textView"}]},
            "screens":[{"name":"LoginActivity","encrypt_views":[{"id":"etMobileNo","group":"phone"}],"unmask_views":[{"id":"textView"}]},
                       {"name":"LoginOTPVerifyActivity","mode":"strict"}]}}}""") as Map<String, Any>, 0, MaskingModes.instance))
    }

    private fun rules(screen: String, view: View) =
        manager.buildScreenRules(ScreenInfo.ScreenInfoData(screen, null, null)).resolveForView(view, null, false)

    @Test
    fun encryptRuleMasksTheFieldIntoItsGroupOnItsScreenOnly() {
        val field = EditText(app).apply { id = IdRes.etMobileNo }
        val onLogin = rules("LoginActivity", field)
        assertTrue(onLogin.masked)
        assertEquals("phone", onLogin.group)
        assertEquals("encrypt", onLogin.maskReason)
        assertNull(rules("HomeScreenActivity", field).group)
    }

    @Test
    fun screenUnmaskRuleBeatsTheGlobalMaskRule() {
        val label = TextView(app).apply { id = IdRes.textView }
        assertTrue(rules("HomeScreenActivity", label).masked)
        assertFalse(rules("LoginActivity", label).masked)
        assertFalse(rules("HomeScreenActivity", TextView(app)).masked)
    }

    @Test
    fun strictScreenModeMasksTheWholeScreen() {
        assertEquals(5, manager.maskStrategyFor(ScreenInfo.ScreenInfoData("LoginOTPVerifyActivity", null, null)))
        assertEquals(2, manager.maskStrategyFor(ScreenInfo.ScreenInfoData("LoginActivity", null, null)))
    }

    @Test
    fun viewsWithoutARuleAreMaskedByTheScreensLevel() {
        assertTrue(rules("LoginOTPVerifyActivity", TextView(app)).masked)
        assertTrue(rules("HomeScreenActivity", EditText(app)).masked)
    }

    @Test
    fun selectorPathRuleNeedsAllItsPartsInTheViewsSelector() {
        val rule = MaskViewProperty(-1, null, null, null, listOf("LoginActivity", "etMobileNo"), emptySet(), "EditText",
            null, null, null, null, null, null, MaskingManager.defaultMaskOptions, true)
        val view = { selector: String -> MaskViewProperty(-1, null, null, selector, emptyList(), emptySet(), "EditText",
            null, null, null, null, null, 1, MaskingManager.textMaskOptions, false) }
        assertFalse(rule == view("LoginActivity"))
        assertTrue(rule == view("LoginActivity>etMobileNo"))
    }
}
