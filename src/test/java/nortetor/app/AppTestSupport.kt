package nortetor.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until check() gives a value (the stand-ins answer on their own threads). */
fun <T> await(check: () -> T?): T {
    for (i in 0 until 2000) {
        shadowOf(Looper.getMainLooper()).idle()
        check()?.let { return it }
        Thread.sleep(5)
    }
    throw AssertionError("timed out")
}
