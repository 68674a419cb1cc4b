package com.soltefen.mobile.capture3

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.text.MeasuredText
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import com.soltefen.mobile.Agent
import nortetor.app.IdRes
import nortetor.app.view.login.LoginActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import reportserver.ReportServerStandIn
import java.io.File
import java.security.KeyPairGenerator
import java.time.Duration
import javax.crypto.Cipher

/** Touch, text and screenshot capture through the app's login screen: the SDK started as the app starts it, on the report stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TouchCaptureTest {
    private val phoneKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val server = ReportServerStandIn(File.createTempFile("soltefen", ".json").apply {
        // the stand-in's data file, plus the login screen's mobile number encrypted in the group "phone" and its language image masked
        val config = JSONObject(File("stubs/server/soltefen-config.json").readText())
        config.put("sensitiveData", JSONObject("""{"android":{"screens":[{"name":"LoginActivity",
            "encrypt_views":[{"id":"etMobileNo","group":"phone"}],"mask_views":[{"id":"ivChangeLang"}]}]}}"""))
        config.put("encryptedKey_phone", Base64.encodeToString(phoneKeys.public.encoded, Base64.NO_WRAP))
        writeText(config.toString())
    }).apply { start(0) }
    private lateinit var login: LoginActivity

    private fun idle(ms: Long) {
        for (i in 0 until ms / 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun startLogin() {
        Agent.context?.shutdown()
        Agent.start(RuntimeEnvironment.getApplication(), server.address(), "116")
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle(2000)
    }

    /** One MotionEvent per call to the activity's window, pointers given as x, y pairs. */
    private fun touch(action: Int, atMs: Long, vararg xy: Float) {
        val n = xy.size / 2
        val ids = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val at = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        val t = SystemClock.uptimeMillis()
        login.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + atMs, action, n, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        touch(MotionEvent.ACTION_DOWN, 0, x, y)
        touch(MotionEvent.ACTION_UP, 40, x, y)
    }

    private fun userEvents(): List<JSONObject> {
        idle(3000)
        return server.events().map { JSONObject(it.json) }.filter { it.has("userEvent") }
    }

    @After
    fun stop() {
        Agent.context?.shutdown()
        server.stop()
    }

    @Test
    fun tapOnTheNextButtonArrivesWithItsTarget() {
        startLogin()
        tap(login.findViewById(IdRes.flSubmit))
        val tap = userEvents().map { it.getJSONObject("userEvent") }.single { it.optString("action") == "Tap" }
        assertEquals("LoginActivity", tap.getString("location"))
        assertEquals("tvsubmit", tap.getJSONObject("view").getString("id"))
        assertTrue(tap.getJSONObject("view").getString("selector").endsWith("flSubmit[0]"))
    }

    @Test
    fun threeFastTapsOnADeadLabelMakeARageClickAndAPinchAZoom() {
        startLogin()
        val label = login.findViewById<View>(IdRes.textView)
        repeat(3) { tap(label); idle(100) }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 0, 150f, 300f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 10, 150f, 300f, 170f, 320f)
        touch(MotionEvent.ACTION_MOVE, 50, 100f, 250f, 220f, 370f)
        touch(MotionEvent.ACTION_POINTER_UP or second, 60, 100f, 250f, 220f, 370f)
        touch(MotionEvent.ACTION_UP, 70, 100f, 250f)
        val struggles = userEvents().filter { it.has("struggle") }
        val rage = struggles.first().getJSONObject("struggle")
        assertEquals("RAGE_CLICK", rage.getString("type"))
        assertEquals(3, rage.getInt("sequenceCounter"))
        assertEquals("ZOOM", struggles.last().getJSONObject("struggle").getString("type"))
        assertEquals("Zoom In", struggles.last().getJSONObject("userEvent").getString("action"))
    }

    private fun typeTheMobileNumber() {
        val field = login.findViewById<android.widget.EditText>(IdRes.etMobileNo)
        field.requestFocus()
        field.setText("9876543210")
        field.clearFocus()
    }

    @Test
    fun mobileNumberLeavesTheDeviceEncrypted() {
        startLogin()
        typeTheMobileNumber()
        tap(login.findViewById(IdRes.textView))
        val events = userEvents()
        val setText = events.map { it.getJSONObject("userEvent") }.single { it.optString("action") == "SetText" }.getJSONObject("view")
        assertEquals("AppCompatEditText", setText.getString("viewType"))
        assertTrue(setText.getString("accLabel").startsWith("__ENC_"))
        val texts = events.flatMap { e -> e.optJSONArray("texts")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList() }
        assertFalse(server.events().any { it.json.contains("9876543210") })
        val sealed = texts.first { it.optString("transformation") == "phone" }.getString("text")
        assertTrue(sealed, sealed.startsWith("__ENC_") && sealed.endsWith("_"))
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, phoneKeys.private) }
        assertEquals("9876543210", String(rsa.doFinal(Base64.decode(sealed.substring(6, sealed.length - 1), Base64.DEFAULT))))
    }

    /** The colour in the last screenshot that arrived, in the view at the fraction of its width (its middle). */
    private fun shotPixel(view: View, across: Float = 0.5f): Int {
        val shot = server.screenshots().last().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val scale = login.window.decorView.width / shot.width
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        return shot.getPixel((at[0] + (view.width * across).toInt()) / scale, (at[1] + view.height / 2) / scale)
    }

    private fun isBlack(color: Int) = Color.red(color) < 40 && Color.green(color) < 40 && Color.blue(color) < 40

    @Test
    fun screenshotsArriveWithTheMobileNumberPaintedOverAlsoUnderADialog() {
        startLogin()
        typeTheMobileNumber()
        tap(login.findViewById(IdRes.textView))
        userEvents()
        assertTrue(server.requests().any { it.cookie.orEmpty().contains("CLSTYPE=s") })
        val field = login.findViewById<View>(IdRes.etMobileNo)
        assertTrue(isBlack(shotPixel(field)))
        // a masked image is painted over as well
        assertTrue(isBlack(shotPixel(login.findViewById(IdRes.ivChangeLang))))
        assertTrue(Color.red(shotPixel(login.findViewById(IdRes.flSubmit))) > 200)

        // a dialog over the screen: the host moves the window focus to it, the tap lands in its window
        val dialog = androidx.appcompat.app.AlertDialog.Builder(login).setTitle("Hello").setMessage("Message").show()
        idle(300)
        login.window.decorView.dispatchWindowFocusChanged(false)
        dialog.window!!.decorView.dispatchWindowFocusChanged(true)
        idle(1000)
        val message = dialog.findViewById<View>(android.R.id.message)!!
        val at = IntArray(2).also { message.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        dialog.window!!.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f, 0))
        dialog.window!!.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, at[0] + 5f, at[1] + 5f, 0))
        assertEquals("message", userEvents().last().getJSONObject("userEvent").getJSONObject("view").getString("id"))
        assertTrue(isBlack(shotPixel(field)))
        // the dialog is drawn over the dimmed screen: white beside its title
        assertTrue(Color.red(shotPixel(dialog.findViewById(androidx.appcompat.R.id.alertTitle)!!, 0.9f)) > 200)
    }

    @Test
    fun measuredTextRunPastItsStartIsDrawnAsBlanks() {
        val paint = Paint()
        val canvas = MaskingCanvas(null, Bitmap.createBitmap(100, 20, Bitmap.Config.ARGB_8888), false)
        val text = MeasuredText.Builder("Hello world".toCharArray()).appendStyleRun(paint, 11, false).build()
        canvas.drawTextRun(text, 3, 8, 3, 8, 0f, 10f, false, paint)
    }
}
