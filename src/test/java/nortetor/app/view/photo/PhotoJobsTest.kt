package nortetor.app.view.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.GridView
import nortetor.app.IdRes
import nortetor.app.NBAppApplication
import nortetor.app.common.AppUtils
import nortetor.app.view.photo.PhotoTestSupport.app
import nortetor.app.view.photo.PhotoTestSupport.gallery
import nortetor.app.view.photo.PhotoTestSupport.image
import nortetor.app.view.photo.PhotoTestSupport.member
import nortetor.app.view.photo.PhotoTestSupport.prefs
import nortetor.app.view.photo.PhotoTestSupport.server
import nortetor.app.view.photo.PhotoTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The photo jobs from their first screen to the API stand-in: gallery, camera, trust badge. */
@RunWith(RobolectricTestRunner::class)
class PhotoJobsTest {

    private fun <T : Activity> start(cls: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(cls, Intent(intent).setClass(app, cls)).setup().get()

    /** Runs the upload service the screen started, until the uploads are answered. */
    private fun upload(from: Activity, done: () -> Boolean) {
        Robolectric.buildService(ImageUploadService::class.java, shadowOf(from).nextStartedService).create().startCommand(0, 1)
        waitFor(done)
    }

    /** Taps a grid cell through its adapter's view, as a touch would. */
    private fun tap(grid: GridView, position: Int) {
        waitFor { grid.adapter != null }
        grid.adapter.getView(position, null, grid).performClick()
    }

    @Test
    fun galleryPickUploadsTheChosenPhotos() {
        val mobile = member("9876510001")
        gallery(2)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val from = start(ChoosePhotosFromActivity::class.java, Intent()
            .putExtra("PhotoPageSource", "add_photo").putExtra("addPhotoBackPress", "editAddPhoto"))
        waitFor { from.mBinding.list.adapter?.itemCount == 2 }
        from.onItemClick(from.mBinding.list, from.mBinding.list, 0)
        val choose = start(ChoosePhotoActivity::class.java, shadowOf(from).nextStartedActivityForResult.intent)
        tap(choose.mBinding.gallery, 0)
        tap(choose.mBinding.gallery, 1)
        choose.mBinding.root.performClick()
        val preview = start(ImagePreviewActivity::class.java, shadowOf(choose).nextStartedActivityForResult.intent)
        upload(preview) { prefs.getPreference(0, "AddedPhotoCount") == 2 }
        assertEquals(2, server.member(mobile).photos.size)
    }

    @Test
    fun systemPickerPhotoInAddPhotoIsPreviewedThenUploaded() {
        val mobile = member("9876510004")
        gallery(1)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val page = start(ChooseGalleryAlbumActivity::class.java, Intent().putExtra("PhotoPageSource", "add_photo"))
        page.mBinding.viewGallery.performClick()
        val choose = start(ChoosePhotoActivity::class.java, shadowOf(page).nextStartedActivityForResult.intent)
        val picker = shadowOf(choose).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(choose).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image("picked"))))
        val preview = start(ImagePreviewActivity::class.java, shadowOf(choose).nextStartedActivityForResult.intent)
        upload(preview) { prefs.getPreference(0, "AddedPhotoCount") == 1 }
        assertEquals(1, server.member(mobile).photos.size)
    }

    @Test
    fun cameraShotIsPreviewedThenUploaded() {
        member("9876510002")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val from = start(ChoosePhotosFromActivity::class.java, Intent()
            .putExtra("PhotoPageSource", "add_photo").putExtra("addPhotoBackPress", "editAddPhoto"))
        from.mBinding.container.performClick()
        val camera = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        image("shot", file = (app as NBAppApplication).cacheFile!!)
        shadowOf(from).receiveResult(camera, Activity.RESULT_OK, null)
        val full = start(AddPhotoFullImageActivity::class.java, shadowOf(from).nextStartedActivityForResult.intent)
        full.binding.submitLayout.performClick()
        val preview = start(ImagePreviewActivity::class.java, shadowOf(full).nextStartedActivity)
        upload(preview) { prefs.getPreference(0, "AddedPhotoCount") == 1 }
    }

    @Test
    fun trustBadgeFrontAndBackGoUpTogether() {
        val mobile = member("9876510003")
        gallery(2)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val page = start(ChooseGalleryAlbumActivity::class.java, Intent().putExtra("PhotoPageSource", "TrustBadgeUpload")
            .putExtra(AppUtils.frontAndBackKey, true).putExtra("TrustBadgeObject", "passport"))
        for ((side, photo) in listOf(IdRes.front_side to 0, IdRes.back_side to 1)) {
            assertTrue(page.bottomSheetDialog.isShowing)
            page.bottomSheetDialog.findViewById<View>(side)!!.performClick()
            tap(page.mBinding.gallery, 1) // tile 0 is the camera
            val pick = shadowOf(page).nextStartedActivityForResult.intent
            val choose = start(ChoosePhotoActivity::class.java, pick)
            tap(choose.mBinding.gallery, photo)
            choose.mBinding.root.performClick()
            shadowOf(page).receiveResult(pick, Activity.RESULT_OK, shadowOf(choose).resultIntent)
        }
        page.getSubmitLayout().performClick()
        upload(page) { page.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        assertEquals(2, server.member(mobile).documents.size)
    }
}
