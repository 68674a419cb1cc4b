package nortetor.app.view

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import apiserver.ApiServerStandIn
import nortetor.app.model.AppPreferences
import nortetor.app.view.photo.ChooseGalleryAlbumActivity
import nortetor.app.view.photo.ChoosePhotosFromActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home screen: the stored web app and the requests its page sends over the bridge. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = ApiServerStandIn.shared().address() + "webapp/home?ID=M1"

    private fun home(): HomeScreenActivity {
        AppPreferences.PreferencesProvider.getInstance(app).putPreference(2, url, "WebViewUrl")
        return Robolectric.buildActivity(HomeScreenActivity::class.java).setup().get()
    }

    /** What the page does: one JSON message through the "onWebAppsClick" interface. */
    private fun send(home: HomeScreenActivity, message: String): Intent? {
        val bridge = shadowOf(home.binding.web).getJavascriptInterface("onWebAppsClick") as HomeScreenActivity.WebAppInterface
        bridge.onResponse(message)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun homeShowsTheStoredPageAndItsAddPhotoRequestOpensTheAddPhotoScreen() {
        val home = home()
        assertEquals(url, shadowOf(home.binding.web).lastLoadedUrl)
        val next = send(home, """{"event_name":"add_photo","whatsapp_no":"919000000000"}""")!!
        assertEquals(ChoosePhotosFromActivity::class.java.name, next.component!!.className)
        assertEquals("add_photo", next.getStringExtra("PhotoPageSource"))
        assertEquals("919000000000", next.getStringExtra("AddPhotoWhatsAppNo"))
        assertEquals("editAddPhoto", next.getStringExtra("addPhotoBackPress"))
    }

    @Test
    fun bridgeServesIdProofTrustBadgeShareAndAutoStart() {
        val home = home()
        send(home, """{"event_name":"IdProofFromCamera"}""")
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).lastRequestedPermission.requestedPermissions[0])

        val badge = send(home, """{"event_name":"TrustBadgeUpload","front_and_back":true,"trust_badge":"passport"}""")!!
        assertEquals(ChooseGalleryAlbumActivity::class.java.name, badge.component!!.className)
        assertTrue(badge.getBooleanExtra("FrontAndBack", false))

        assertEquals(Intent.ACTION_CHOOSER, send(home, """{"event_name":"share","text":"my profile"}""")!!.action)

        send(home, """{"event_name":"auto_start"}""")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(true, AppPreferences.PreferencesProvider.getInstance(app).getPreference(false, "AutoStartLaterClicked"))
    }
}
