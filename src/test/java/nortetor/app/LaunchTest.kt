package nortetor.app

import apiserver.ApiServerStandIn
import nortetor.app.view.LanguageWebViewActivity
import nortetor.app.view.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun firstRunMovesFromTheSplashToTheLanguageScreen() {
        ApiServerStandIn.shared()
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LanguageWebViewActivity::class.java.name, next.component!!.className)
    }
}
