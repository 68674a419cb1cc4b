/*
 * Binds the photo-source screen. It maps the inflated layout's views into a 21-slot array, passes
 * fifteen of them to the PhotoSelectBinding constructor, and routes nine view clicks through
 * ClickCallback ids 1 to 9 into onClick. The constructor sets dirty bit 0x2 and requests a rebind,
 * so the first executeBindings pass attaches every listener once; setViewModel only sets 0x1. Each
 * click handler reads viewModel at click time and does nothing while it is null. Depending on the
 * id, it finishes the activity, opens the gallery or albums, shares through WhatsApp within a
 * photo limit, or runs the camera permission flow.
 */
package nortetor.app.databinding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.SparseIntArray
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import nortetor.app.R
import nortetor.app.analytics.AppAnalyticsManager
import nortetor.app.common.AppUtils
import nortetor.app.generated.callback.ClickCallback
import nortetor.app.model.AppPreferences
import nortetor.app.view.HomeScreenActivity
import nortetor.app.viewmodel.photo.ChoosePhotosFromViewModel

class ChoosePhotosFromBinding : PhotoSelectBinding, ClickCallback.ClickCallbackListener {

    /**
     * Holds pending-work bits, guarded by this object's lock: 0x2 asks for listener wiring and 0x1
     * records a new view model. The constructor replaces the initial -1 with 0x2.
     */
    @JvmField
    var mDirtyFlags: Long = -1
    @JvmField
    val onFinishClickListener: ClickCallback
    @JvmField
    val onCameraClickListener: ClickCallback
    @JvmField
    val onBackClickListener: ClickCallback
    @JvmField
    val onCloseClickListener: ClickCallback
    @JvmField
    val onSkipClickListener: ClickCallback
    @JvmField
    val onWhatsAppClickListener: ClickCallback
    @JvmField
    val onCancelClickListener: ClickCallback
    @JvmField
    val onGalleryClickListener: ClickCallback
    @JvmField
    val onDoneClickListener: ClickCallback

    /**
     * mapBindings builds 21 slots, filling slots 10 to 20 from the view ids in sViewsWithIds. Slot
     * 0 holds a ConstraintLayout that is kept only in the array.
     */
    constructor(root: View) : this(root, ViewDataBinding.mapBindings(null, root, 21, null, sViewsWithIds))

    /**
     * Each slot is cast to the view type the base class expects, so a layout with a different view
     * type at that slot fails here with ClassCastException.
     */
    private constructor(
        root: View,
        bindings: Array<Any?>
    ) : super(root, bindings[6] as ConstraintLayout, bindings[11] as ConstraintLayout, bindings[7] as ConstraintLayout, bindings[1] as AppCompatImageView, bindings[3] as AppCompatImageView, bindings[5] as AppCompatImageView, bindings[9] as AppCompatImageView, bindings[12] as AppCompatImageView, bindings[13] as ProgressBar, bindings[14] as RecyclerView, bindings[10] as AppCompatTextView, bindings[2] as AppCompatTextView, bindings[4] as AppCompatTextView, bindings[19] as AppCompatTextView, bindings[8] as AppCompatTextView) {
        // Clears the binding tags on the mapped views after mapBindings has read them.
        this.container.setTag(null)
        this.cameraLayout.setTag(null)
        this.photo.setTag(null)
        this.shadow.setTag(null)
        this.selection.setTag(null)
        this.check.setTag(null)
        (bindings[0] as ConstraintLayout).setTag(null)
        this.count.setTag(null)
        this.label.setTag(null)
        this.action.setTag(null)
        setRootTag(root)
        // The second argument is the id that onClick switches on. Each id here must match its
        // branch there, or the tap runs a different handler.
        this.onFinishClickListener = ClickCallback(this, 8)
        this.onCameraClickListener = ClickCallback(this, 6)
        this.onBackClickListener = ClickCallback(this, 4)
        this.onCloseClickListener = ClickCallback(this, 1)
        this.onSkipClickListener = ClickCallback(this, 9)
        this.onWhatsAppClickListener = ClickCallback(this, 7)
        this.onCancelClickListener = ClickCallback(this, 5)
        this.onGalleryClickListener = ClickCallback(this, 3)
        this.onDoneClickListener = ClickCallback(this, 2)
        synchronized(this) {
            // Only the listener-wiring bit is set, so the first pass attaches click listeners and
            // does nothing else.
            mDirtyFlags = 0x2L
        }
        requestRebind()
    }

    /**
     * Returns true while any dirty bit is still waiting for executeBindings.
     */
    public override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            if (mDirtyFlags != 0L) {
                return true
            }
        }
        return false
    }

    /**
     * This binding registers no observable, so field changes never mark it dirty or trigger a
     * rebind.
     */
    public override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        return false
    }

    /**
     * notifyChange tells observers of this binding that all of its properties changed, and only
     * then is the rebind requested.
     */
    override fun setViewModel(viewModel: ChoosePhotosFromViewModel?) {
        this.viewModel = viewModel
        synchronized(this) {
            // Bit 0x1 marks a new view model. executeBindings only acts on 0x2, because every
            // handler reads viewModel at click time.
            mDirtyFlags = mDirtyFlags or 0x1L
        }
        notifyChange()
        super.requestRebind()
    }

    /**
     * Switches on the ClickCallback id. Ids 3 and 2 both open the gallery through the view model,
     * ids 5 and 4 both open the activity's albums, and ids 8 and 9 run the same finish logic.
     */
    override fun onClick(sourceId: Int) {
        when (sourceId) {
            8 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    val activity = viewModel.activity
                    val currentScreen = activity.pageSource
                    // The match ignores case, so a pageSource of "RegistrationAddPhoto" also sets
                    // pendingUploadSkip before finishing. Any other screen just finishes.
                    if (currentScreen != null && currentScreen.contains("registrationAddPhoto", ignoreCase = true)) {
                        HomeScreenActivity.pendingUploadSkip = true
                    }
                    activity.finish()
                }
            }
            1 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    val activity = viewModel.activity
                    // The close id sets pendingUploadSkip whatever pageSource is, unlike ids 8 and
                    // 9.
                    HomeScreenActivity.pendingUploadSkip = true
                    activity.finish()
                }
            }
            3 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    viewModel.openGallery()
                }
            }
            5 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    viewModel.activity.openGalleryAlbums()
                }
            }
            2 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    viewModel.openGallery()
                }
            }
            4 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    viewModel.activity.openGalleryAlbums()
                }
            }
            7 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    val activity = viewModel.activity
                    AppPreferences.PreferencesProvider.getInstance(activity)
                    // Both counts are cast to Int, so a stored value of any other type throws
                    // ClassCastException here.
                    val maximumPhotoCount = AppPreferences.PreferencesProvider.getInstance(activity).getPreference(10, "MaximumPhotoCount") as Int
                    AppPreferences.PreferencesProvider.getInstance(activity.applicationContext)
                    // Sharing is allowed only while fewer photos have been added than the maximum.
                    // With MaximumPhotoCount 6, an AddedPhotoCount of 5 shares and 6 shows the
                    // toast.
                    if (maximumPhotoCount > AppPreferences.PreferencesProvider.getInstance(activity.applicationContext).getPreference(0, "AddedPhotoCount") as Int) {
                        AppUtils.AppHelper.shareViaWhatsApp(activity, activity.whatsAppNo, "")
                        val currentScreen = activity.pageSource
                        // Unlike the finish branches, this match is case-sensitive, so
                        // "RegistrationAddPhoto" logs nothing.
                        if (currentScreen != null && currentScreen.contains("registrationAddPhoto", ignoreCase = false)) {
                            AppAnalyticsManager.EventTracker.logEvent(activity, "Registration", "addphoto-whatsapppic", "Submitted")
                        }
                    } else {
                        // The warning string takes the maximum as its argument and is passed
                        // through toSpannedHtml before it is shown.
                        Toast.makeText(
                            activity,
                            AppUtils.AppHelper.toSpannedHtml(activity.getString(R.string.max_photo_warn, maximumPhotoCount.toString())),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            6 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    val activity = viewModel.activity
                    // This camera result is read once, for the first test only. The else-if below
                    // queries both permissions again.
                    val cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    val requestCode: Int = activity.cameraPermissionRequestCode
                    // WRITE_EXTERNAL_STORAGE is declared up to API 28 only; above that the camera's
                    // FileProvider output needs no storage permission, so the camera one stands in.
                    val storagePermission = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) Manifest.permission.CAMERA else Manifest.permission.WRITE_EXTERNAL_STORAGE

                    // Both permissions denied: explain them or ask for them again
                    if (cameraPermission != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                            activity,
                            storagePermission
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // The explanatory dialog appears only when a rationale is due for both
                        // permissions; above API 28 both calls ask about the camera. The dialog
                        // receives the camera permission and the request code.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(
                                activity,
                                Manifest.permission.CAMERA
                            ) && ActivityCompat.shouldShowRequestPermissionRationale(
                                activity,
                                storagePermission
                            )
                        ) {
                            val titleMessage = activity.getString(R.string.permission_camera_access_required)
                            val camera = activity.getString(R.string.camera_alert)
                            val storage = activity.getString(R.string.storage_alert)
                            val continueString = activity.getString(R.string.permission_continue)
                            val notNow = activity.getString(R.string.not_now)
                            val permissionArray = Manifest.permission.CAMERA
                            activity.showPermissionDialogWithAction(
                                titleMessage,
                                camera,
                                storage,
                                continueString,
                                notNow,
                                permissionArray,
                                requestCode
                            )
                        } else {
                            // distinct() removes the duplicate when storagePermission is the
                            // camera. On API 30 the request is [CAMERA]; on API 28 it is [CAMERA,
                            // WRITE_EXTERNAL_STORAGE].
                            val permissionArray = arrayOf(Manifest.permission.CAMERA, storagePermission).distinct().toTypedArray()
                            ActivityCompat.requestPermissions(
                                activity,
                                permissionArray,
                                requestCode
                            )
                        }
                    } else if (ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                            activity,
                            storagePermission
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // With both permissions granted, the camera opens with the current
                        // pageSource and the activity's photo request code.
                        AppUtils.AppHelper.openCameraForPhoto(activity, activity.pageSource, activity.cameraPhotoRequestCode)

                    } else {
                        // This path runs when exactly one of the two permissions is granted. That
                        // can only happen on API 28 or lower, because above that both checks read
                        // the camera permission. The flag is stored before the request for both is
                        // sent again.
                        AppPreferences.PreferencesProvider.getInstance(activity.applicationContext)
                        AppPreferences.PreferencesProvider.getInstance(activity.applicationContext).putPreference(1, true, "camera_permission_denied")
                        val permissionArray = arrayOf(Manifest.permission.CAMERA, storagePermission).distinct().toTypedArray()
                        ActivityCompat.requestPermissions(
                            activity,
                            permissionArray,
                            requestCode
                        )
                    }
                    // The event is logged after whichever of the three paths ran, so a tap that
                    // only asked for permissions still counts. The match is case-sensitive.
                    val currentScreen = activity.pageSource
                    if (currentScreen != null && currentScreen.contains("registrationAddPhoto", ignoreCase = false)) {
                        AppAnalyticsManager.EventTracker.logEvent(activity, "Registration", "addphoto-takepicturecam", "Submitted")
                    }
                }
            }
            9 -> {
                val viewModel = this.viewModel
                if (viewModel != null) {
                    val activity = viewModel.activity
                    val currentScreen = activity.pageSource
                    // Runs the same finish logic as id 8, including the case-insensitive
                    // pageSource test.
                    if (currentScreen != null && currentScreen.contains("registrationAddPhoto", ignoreCase = true)) {
                        HomeScreenActivity.pendingUploadSkip = true
                    }
                    activity.finish()
                }
            }
        }
    }

    /**
     * Takes and clears the flags under the lock, so any bit set while this pass runs is kept for
     * the next pass.
     */
    public override fun executeBindings() {
        var dirtyFlags: Long
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0x0L
        }
        // Click listeners are bound only on the initial binding pass
        if (dirtyFlags and 0x2L != 0L) {
            // Click ids by view: container 6 (camera), cameraLayout 7 (WhatsApp), photo 1 (close),
            // shadow 3 (gallery), selection 5 (albums), check 9 (skip), count 2 (gallery), label 4
            // (albums), action 8 (finish).
            container.setOnClickListener(onCameraClickListener)
            cameraLayout.setOnClickListener(onWhatsAppClickListener)
            photo.setOnClickListener(onCloseClickListener)
            shadow.setOnClickListener(onGalleryClickListener)
            selection.setOnClickListener(onCancelClickListener)
            check.setOnClickListener(onSkipClickListener)
            count.setOnClickListener(onDoneClickListener)
            label.setOnClickListener(onBackClickListener)
            action.setOnClickListener(onFinishClickListener)
        }
    }

    /**
     * Maps the layout ids of views without binding tags to slots 10 to 20 of the array that
     * mapBindings builds. The slot numbers are the indices the private constructor reads; for
     * example, slot 14 holds rvPhotoFolders as the RecyclerView.
     */
    companion object {

        @JvmField
        val sViewsWithIds: SparseIntArray = SparseIntArray()

        init {
            sViewsWithIds.put(R.id.tvAddPhotoLbl, 10)
            sViewsWithIds.put(R.id.cnslFromGalley, 11)
            sViewsWithIds.put(R.id.ivTopImg, 12)
            sViewsWithIds.put(R.id.pbLoader, 13)
            sViewsWithIds.put(R.id.rvPhotoFolders, 14)
            sViewsWithIds.put(R.id.ivCamera, 15)
            sViewsWithIds.put(R.id.tvChooseCamera, 16)
            sViewsWithIds.put(R.id.ivCooseCameraArrow, 17)
            sViewsWithIds.put(R.id.ivWhatsApp, 18)
            sViewsWithIds.put(R.id.tvChooseWhatsApp, 19)
            sViewsWithIds.put(R.id.ivCooseWhatsAppArrow, 20)
        }
    }
}
