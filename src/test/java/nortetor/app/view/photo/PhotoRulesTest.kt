package nortetor.app.view.photo

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nortetor.app.IdRes
import nortetor.app.common.ImageSaver
import nortetor.app.model.api.ApiClient
import nortetor.app.model.entity.SdcardPhoto
import nortetor.app.view.HomeScreenActivity
import nortetor.app.view.photo.PhotoTestSupport.app
import nortetor.app.view.photo.PhotoTestSupport.gallery
import nortetor.app.view.photo.PhotoTestSupport.image
import nortetor.app.view.photo.PhotoTestSupport.member
import nortetor.app.view.photo.PhotoTestSupport.prefs
import nortetor.app.view.photo.PhotoTestSupport.server
import nortetor.app.view.photo.PhotoTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The photo flow's rules: the photo cap, back and skip per page source, a denied permission, upload failure and cancel. */
@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, Intent(intent).setClass(app, cls)).setup().get()

    private fun addPhoto(source: String, backPress: String) = start(ChoosePhotosFromActivity::class.java,
        Intent().putExtra("PhotoPageSource", source).putExtra("addPhotoBackPress", backPress))

    @Test
    fun photoCapStopsPickingCameraAndWhatsApp() {
        prefs.putPreference(2, 2, "MaximumPhotoCount")
        prefs.putPreference(2, 1, "AddedPhotoCount")
        gallery(2)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)
        val choose = start(ChoosePhotoActivity::class.java, Intent().putExtra("PhotoPageSource", "add_photo").putExtra("SelectedBucketId", 7L))
        val grid = choose.mBinding.gallery
        waitFor { grid.adapter != null }
        grid.adapter.getView(0, null, grid).performClick()
        grid.adapter.getView(1, null, grid).performClick()
        assertEquals(listOf(true, false), (0..1).map { (grid.adapter.getItem(it) as SdcardPhoto).isSeleted })
        assertEquals("You can add a maximum of 2 photos.", ShadowToast.getTextOfLatestToast().toString())

        prefs.putPreference(2, 2, "AddedPhotoCount")
        val from = addPhoto("add_photo", "editAddPhoto")
        from.mBinding.container.performClick() // camera
        from.mBinding.cameraLayout.performClick() // WhatsApp
        assertNull(shadowOf(from).nextStartedActivityForResult)
        assertNull(shadowOf(from).nextStartedActivity)
    }

    @Test
    fun backAndSkipFollowThePageSource() {
        HomeScreenActivity.pendingUploadSkip = false
        val registration = addPhoto("registrationAddPhoto", "registrationAddPhoto")
        registration.onBackPressedDispatcher.onBackPressed()
        assertFalse(registration.isFinishing)
        registration.mBinding.check.performClick() // "do later"
        assertTrue(registration.isFinishing && HomeScreenActivity.pendingUploadSkip)

        HomeScreenActivity.pendingUploadSkip = false
        val edit = addPhoto("add_photo", "editAddPhoto")
        edit.onBackPressedDispatcher.onBackPressed()
        assertTrue(edit.isFinishing && HomeScreenActivity.pendingUploadSkip)

        gallery(1)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val badge = start(ChooseGalleryAlbumActivity::class.java, Intent().putExtra("PhotoPageSource", "TrustBadgeUpload"))
        badge.bottomSheetDialog.findViewById<View>(IdRes.front_side)!!.performClick()
        assertFalse(badge.bottomSheetDialog.isShowing)
        badge.onBackPressedDispatcher.onBackPressed() // from the albums back to the sheet
        assertTrue(badge.bottomSheetDialog.isShowing && !badge.isFinishing)
        badge.onBackPressedDispatcher.onBackPressed()
        assertTrue(badge.isFinishing)
    }

    @Test
    fun deniedGalleryPermissionExplainsThenCloses() {
        val page = start(ChooseGalleryAlbumActivity::class.java, Intent().putExtra("PhotoPageSource", "add_photo"))
        val request = shadowOf(page).lastRequestedPermission
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0])
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        ShadowDialog.getLatestDialog().findViewById<TextView>(IdRes.permission_later).performClick()
        assertTrue(page.isFinishing)
    }

    private fun notificationStatus(): String {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        return notification.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(IdRes.upload_status).text.toString()
    }

    private fun upload(vararg files: File) = Robolectric.buildService(ImageUploadService::class.java, Intent()
        .putExtra("PhotoPageSource", "add_photo").putExtra("ImageUploadUrl", ApiClient.serverUrl("https://image.example/"))
        .putStringArrayListExtra("ImagesPathList", ArrayList(files.map { it.path }))).create().startCommand(0, 1)

    @Test
    fun failedUploadIsReportedAndACancelledPhotoIsNotSent() {
        member("9876510012")
        val uploaded = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                uploaded.add(intent)
            }
        }, IntentFilter("ImageUploadedAt"))

        val failed = upload(image("bad", valid = false))
        waitFor { uploaded.size == 1 }
        assertFalse(uploaded[0].getBooleanExtra("ImageUploadStatus", true))
        assertEquals("Upload failed", notificationStatus())
        assertEquals(0, prefs.getPreference(0, "AddedPhotoCount"))
        failed.destroy()

        uploaded.clear()
        synchronized(server) { // the stand-in takes no upload while held, so the cancel comes first
            upload(image("a"), image("b"))
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("RemoveImageUploadedAt").putExtra("ImageUploadedPosition", 1))
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor { notificationStatus() == "Upload complete" }
        assertEquals(listOf(0), uploaded.map { it.getIntExtra("ImageUploadedPosition", -1) })
        assertEquals(1, prefs.getPreference(0, "AddedPhotoCount"))
    }

    @Test
    fun laterHoroscopeStartIsUploadedByItsOwnTaskNotAsAProfilePhoto() {
        val mobile = member("9876510014")
        fun uploadIntent(source: String, file: File) = Intent().putExtra("PhotoPageSource", source)
            .putExtra("ImageUploadUrl", ApiClient.serverUrl("https://image.example/"))
            .putStringArrayListExtra("ImagesPathList", arrayListOf(file.path))
        val service = Robolectric.buildService(ImageUploadService::class.java, uploadIntent("add_photo", image("profile"))).create()
        synchronized(server) { // the profile photo stays in flight while the horoscope start arrives
            service.startCommand(0, 1)
            service.withIntent(uploadIntent("HoroscopeFromGallery", image("horoscope"))).startCommand(0, 2)
        }
        waitFor { server.member(mobile).documents.size == 1 }
        assertEquals(1, server.member(mobile).photos.size)
        assertEquals(1, prefs.getPreference(0, "AddedPhotoCount"))
    }

    @Test
    fun unreadablePickedImageStillSavesAFile() {
        val gone = Uri.fromFile(File(app.filesDir, "gone.png"))
        assertTrue(ImageSaver.getInstance(app).saveUriToFile(gone).exists())
    }
}
