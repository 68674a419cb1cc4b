/*
 * Opens the gallery album picker from the choose-photo screen once storage read permission is
 * granted, and otherwise sends the user through the permission flow. openGallery either shows the
 * activity's rationale dialog, or records a denial flag and requests the permission directly. Both
 * paths use the activity's readPermissionRequestCode, so the permission result goes back to the
 * activity. When permission is granted, the album activity starts for a result and this activity
 * closes two seconds later. A registration analytics event is logged after any of these paths.
 */
package nortetor.app.viewmodel.photo

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.ArrayList
import nortetor.app.R
import nortetor.app.analytics.AppAnalyticsManager
import nortetor.app.model.AppPreferences
import nortetor.app.model.entity.ImageBucket
import nortetor.app.view.photo.ChooseGalleryAlbumActivity
import nortetor.app.view.photo.ChoosePhotosFromActivity

class ChoosePhotosFromViewModel(val activity: ChoosePhotosFromActivity) {
    var selectedItems = ArrayList<ImageBucket>()
    var albums = ArrayList<ImageBucket>()


    fun openGallery() {
        val permission = activity.galleryPermission;
        // Uses the permission string the activity provides in galleryPermission, so the same check
        // covers whichever permission it names.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // Show an explanation to the user.
                val message = activity.getString(R.string.permission_camera_access_required)
                val title = activity.getString(R.string.storage_alert)
                val buttonContiuneText = activity.getString(R.string.permission_continue)
                val buttonNotNowText = activity.getString(R.string.not_now)
                activity.showPermissionDialogWithAction(message, "noContent", title, buttonContiuneText, buttonNotNowText, activity.galleryPermission, activity.readPermissionRequestCode)
            } else {

                AppPreferences.PreferencesProvider.getInstance(activity.applicationContext)
                val deniedPermissionKey = "galler_permission_denied"
                // The flag is written as true before the system dialog is shown, whatever the user
                // then chooses.
                AppPreferences.PreferencesProvider.getInstance(activity.applicationContext).putPreference(1, true, deniedPermissionKey)
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity, arrayOf<String>(permission), activity.readPermissionRequestCode)
            }
        } else {
            val galleryIntent = Intent(activity.applicationContext, ChooseGalleryAlbumActivity::class.java)
            // Passes the current page source on and marks that the gallery was opened from this
            // permission screen.
            galleryIntent.putExtra("PhotoPageSource", activity.pageSource)
            galleryIntent.putExtra("FronPhotoPermission", true)
            activity.startActivityForResult(galleryIntent, activity.choosePhotoRequestCode)
            // Handler() binds to the calling thread's looper. The activity finishes 2000 ms after
            // the gallery activity is started, not at once.
            Handler().postDelayed({
                activity.finish()
            }, 2000)
        }
        // Runs after every branch, including the permission paths. A null pageSource skips the
        // event, and any page source containing "registrationAddPhoto" logs it.
        activity.pageSource?.run {
            if (this.contains("registrationAddPhoto")) {
                AppAnalyticsManager.EventTracker.logEvent(activity, "Registration", "addphoto-phonepicture", "Submitted")
            }
        }
    }
}
