package com.soltefen.mobile.capture3

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.soltefen.mobile.Agent
import nortetor.app.IdRes
import nortetor.app.view.login.LoginActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import reportserver.ReportServerStandIn
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TouchCaptureTest {
    private val server = ReportServerStandIn.shared()

    private fun idle(ms: Long) {
        for (i in 0 until ms / 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(10) }
    }

    private fun tap(view: View) {
        val loc = IntArray(2); view.getLocationInWindow(loc)
        val x = loc[0] + view.width / 2f; val y = loc[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        val root = view.rootView
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun explore() {
        ShadowLog.stream = System.out
        Agent.start(RuntimeEnvironment.getApplication(), server.address(), "116")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idle(3000)
        println("ROOT " + login.window.decorView.width + "x" + login.window.decorView.height + " cb=" + login.window.callback)
        tap(login.findViewById(IdRes.flSubmit))
        idle(2000)
        val et = login.findViewById<android.widget.EditText>(IdRes.etMobileNo)
        println("FOCUS " + et.requestFocus())
        et.setText("9876543210")
        et.clearFocus()
        println("FOCUS2 " + et.hasFocus())
        idle(2000)
        val dead = login.findViewById<View>(IdRes.textView)
        for (i in 0 until 3) { tap(dead); idle(100) }
        idle(3000)
        server.events().forEach { println("EVENT " + it.code + " " + it.json + " INFO " + it.info) }
        server.screenshots().forEach { println("SHOT " + it.size) }
        server.requests().forEach { println("REQ " + it) }
    }
}
