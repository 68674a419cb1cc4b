/*
 * Turns a tap into one of two actions, picked by the button id fixed at construction: id 0 opens
 * ChoosePhotoActivity for a result, and any other id sends image paths to ImageUploadService.
 * Every value it sends comes from the owning ChooseGalleryAlbumActivity: the page source, the
 * frontAndBack flag, the trust badge object and the front and back paths. The upload branch writes
 * back to that activity. It adds paths to the list from selectedPaths, updates its image views and
 * progress dialog, and sets isReceiverRegistered so the completion receiver is registered only
 * once.
 */
package nortetor.app.view.photo

import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import nortetor.app.DrawableRes
import nortetor.app.common.AppUtils
import nortetor.app.model.api.ApiClient

/**
 * Click listener for the album screen: either opens the photo chooser or
 * uploads the chosen front and back images.
 */
class AlbumClickListener internal constructor(
    private val activity: ChooseGalleryAlbumActivity,
    private val buttonId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when(buttonId) {
            // Button id 0 opens the chooser, and its outcome returns to the activity under
            // choosePhotoRequestCode.
            0 -> {
                val intent = Intent(
                    activity.applicationContext, ChoosePhotoActivity::class.java
                )
                intent.putExtra("PhotoPageSource", activity.photoPageSource)
                intent.putExtra(AppUtils.frontAndBackKey, activity.frontAndBack)
                intent.putExtra("EXTERNALGALLERY", true)

                // Trust badge uploads also need the trust badge object.
                if (activity.photoPageSource!!.equals("TrustBadgeUpload", ignoreCase = true)) {
                    intent.putExtra("TrustBadgeObject", activity.trustBadgeObject)
                }
                activity.startActivityForResult(
                    intent,
                    activity.choosePhotoRequestCode
                )
            }
            else -> {
                val imagePathList: MutableList<String> = activity.selectedPaths
                val intent = Intent(
                    activity.applicationContext, ImageUploadService::class.java
                )
                intent.putExtra("PhotoPageSource", activity.photoPageSource)
                intent.putExtra("ImageUploadUrl", ApiClient.serverUrl("https://image.example/"))
                intent.putExtra(AppUtils.frontAndBackKey, activity.frontAndBack)
                // Pass the trust badge object to the upload service.
                intent.putExtra("TrustBadgeObject", activity.trustBadgeObject)
                // There are three cases. If both paths are non-null and non-empty, front and back
                // are sent. Otherwise only the front is sent when unusedCounter is 1, or only the
                // back when it is 2. If none match, no service starts, but the receiver setup and
                // greyed button below still happen.
                val emptyPaths = activity.frontImagePath == ""
                if (!emptyPaths && activity.backImagePath != "" &&
                    activity.frontImagePath != null && activity.backImagePath != null
                ) {
                    // Front is added before back, so the service gets them in that order after any
                    // entries the list already held.
                    imagePathList.add(activity.frontImagePath!!)
                    imagePathList.add(activity.backImagePath!!)
                    intent.putExtra("ImagesPathList", imagePathList as ArrayList<String?>)
                    activity.startService(intent)
                    activity.progressDialog?.show()
                    activity.frontImageView.setImageResource(DrawableRes.ic_back_img)
                    activity.backImageView.setImageResource(DrawableRes.ic_front_img)
                } else {
                    val first = activity.frontImagePath
                    // Example: front set, back empty and unusedCounter 1 give a one-item list with
                    // the front path; the same paths with unusedCounter 2 upload nothing.
                    if (activity.frontImagePath != "" && first != null && AppUtils.unusedCounter == 1) {
                        imagePathList.add(first)
                        intent.putExtra("ImagesPathList", imagePathList as ArrayList<String?>)
                        activity.progressDialog?.show()
                        activity.frontImageView.setImageResource(DrawableRes.ic_back_img)
                        activity.startService(intent)
                    } else if (activity.backImagePath != "") {
                        val second = activity.backImagePath
                        if (second != null && AppUtils.unusedCounter == 2) {
                            imagePathList.add(second)
                            intent.putExtra("ImagesPathList", imagePathList as ArrayList<String?>)
                            activity.progressDialog?.show()
                            activity.backImageView.setImageResource(DrawableRes.ic_front_img)
                            activity.startService(intent)
                        }
                    }
                }
                // Registering receiver for receiving the upload completed broadcast and
                // for only one time.
                if (!activity.isReceiverRegistered) {
                    val filter = IntentFilter("TrustBadgeUploadCompleted")
                    LocalBroadcastManager.getInstance(activity)
                        .registerReceiver(activity.uploadCompletedReceiver, filter)
                    // The flag lives on the activity, and that is what stops later taps from
                    // registering the same receiver a second time.
                    activity.isReceiverRegistered = true
                }
                // The submit button turns grey after every upload tap, whether or not a service
                // was started.
                activity.getSubmitLayout()
                    .setBackgroundResource(DrawableRes.grey_btn_border)
            }
        }
    }
}
