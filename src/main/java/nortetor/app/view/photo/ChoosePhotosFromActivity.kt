/*
 * Shows the add-photo screen: it picks a title and hint from the launching source and stored
 * profile data, and, once gallery read access is held, shows a horizontal strip of up to four
 * photo albums. onCreate sets up the view and starts album loading through showGalleryPicker;
 * GetGalleryAlbumsTask reports back through onAlbumsLoaded, which fills the view model's
 * selectedItems and binds GalleryFoldersAdapter, whose taps reach onItemClick. Tapping a tile, the
 * camera flow and the gallery-permission flow each start a child activity under
 * choosePhotoRequestCode, and a RESULT_OK from any of them closes this screen. Permission results
 * either continue into the gallery or camera, or show one of two non-cancellable dialogs. Back
 * presses are always intercepted, and only the editAddPhoto source lets back close the screen.
 */
package nortetor.app.view.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import nortetor.app.IdRes
import nortetor.app.LayoutRes
import nortetor.app.NBAppApplication
import nortetor.app.StringResourceIds
import nortetor.app.StyleResourceIds
import nortetor.app.analytics.AppAnalyticsManager
import nortetor.app.common.AppUtils.AppHelper
import nortetor.app.common.AppUtils
import nortetor.app.common.ImageSaver
import nortetor.app.common.OnItemClickListener
import nortetor.app.databinding.PhotoSelectBinding
import nortetor.app.model.AppPreferences
import nortetor.app.model.entity.ImageBucket
import nortetor.app.view.BaseActivity
import nortetor.app.view.HomeScreenActivity
import nortetor.app.view.login.ClickActionListener
import nortetor.app.viewmodel.photo.ChoosePhotosFromViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as the click listener for the album tiles and as the receiver of loaded albums; both roles
 * are wired up in showGalleryPicker and onAlbumsLoaded.
 */
class ChoosePhotosFromActivity : BaseActivity(), OnItemClickListener,GetGalleryAlbumsTask.OnAlbumsLoadedListener  {
    lateinit var mBinding: PhotoSelectBinding
    lateinit var mViewModel: ChoosePhotosFromViewModel
    lateinit var mGridAdapter: GalleryFoldersAdapter
    /**
     * Read from the PhotoPageSource extra and matched by substring, so any value containing
     * "add_photo" or "registrationAddPhoto" picks a branch; it is passed on unchanged to every
     * child activity.
     */
    var pageSource: String? = null
    /**
     * Request codes let onRequestPermissionsResult tell which prompt answered: 101 for gallery
     * read, 102 for camera.
     */
    val readPermissionRequestCode = 101
    val cameraPermissionRequestCode = 102

    /**
     * On Android 13 (API 33) and later, image access is the READ_MEDIA_IMAGES permission, while
     * older releases need READ_EXTERNAL_STORAGE; this one value is used for every check, rationale
     * test and dialog.
     */
    val galleryPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }
    /**
     * Set once the album strip is started, so the camera-permission path does not run
     * showGalleryPicker a second time.
     */
    private var isGalleryShown = false
    companion object{
        /**
         * Serves both as the default for the stored photo count and as the threshold that count
         * must exceed.
         */
        const val DEFAULT_VALUE = 0
    }
    var whatsAppNo: String? = null
    /**
     * Request codes for onActivityResult: 1001 marks a camera capture, and 1002 marks every child
     * screen whose RESULT_OK should close this one.
     */
    val cameraPhotoRequestCode = 1001
    val choosePhotoRequestCode = 1002
    /**
     * Holds the addPhotoBackPress extra; backPressCallback decides from it whether back closes the
     * screen.
     */
    var backPressSource : String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, LayoutRes.activity_choose_photos_from)
        // Registered with this activity as lifecycle owner; because the callback is enabled and
        // never disabled, every back press goes to handleOnBackPressed instead of the default
        // finish.
        onBackPressedDispatcher.addCallback(this, backPressCallback)
        mViewModel = ChoosePhotosFromViewModel(this)
        mBinding.viewModel = mViewModel

        pageSource = intent?.getStringExtra("PhotoPageSource")
        whatsAppNo = intent?.getStringExtra("AddPhotoWhatsAppNo")
        backPressSource = intent?.getStringExtra("addPhotoBackPress")!!
        // Default title and hint; the branches below overwrite them for known sources.
        mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_your_photo_title))
        mBinding.hint.text = AppHelper.toSpannedHtml(getString(StringResourceIds.your_photo_from_whatsapp))
        // Any source containing "add_photo" gets the photo-only layout, with the action and check
        // views hidden.
        if (pageSource != null && pageSource!!.contains("add_photo")) {
            mBinding.photo.visibility = View.VISIBLE
            mBinding.action.visibility = View.GONE
            mBinding.check.visibility = View.GONE
            // Stored count of photos already added, 0 when never set; for example, 2 gives the
            // "add more" title and 0 the plain one.
            val addedPhotoCount = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference(DEFAULT_VALUE,"AddedPhotoCount") as Int
            if (addedPhotoCount > DEFAULT_VALUE){
                mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_more_photos))
            } else {
                mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_photos))
            }
        } else if (pageSource != null && pageSource!!.contains("registrationAddPhoto")) {
            // Log screen view
            FirebaseAnalytics.getInstance(this).logEvent(
                "screen_view",
                Bundle().apply {
                    putString("screen_name", "registration/addphoto")
                    putString("screen_class", "registration/addphoto")
                }
            )
            Log.d("AppAnalyticsManager-Screen", "registration/addphoto")
            // Stored profile-creator code, "" when unset. Each of "4", "5" and "1" selects its own
            // title and hint pair; any other value, including "", falls through to the
            // gender-based strings.
            val profileCreatedFor = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference("","MemberProfileCreatedBy") as String
            if (profileCreatedFor == "4") {
                mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_son_photo_title))
                mBinding.hint.text = AppHelper.toSpannedHtml(getString(StringResourceIds.son_photo_from_whatsapp))
            } else if (profileCreatedFor == "5") {
                mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_daughter_photo_title))
                mBinding.hint.text = AppHelper.toSpannedHtml(getString(StringResourceIds.daughter_photo_from_whatsapp))
            } else if (profileCreatedFor == "1") {
                mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_your_photo_title))
                mBinding.hint.text = AppHelper.toSpannedHtml(getString(StringResourceIds.your_photo_from_whatsapp))
            } else {
                val gender = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference("","MemberGender") as String
                // Compared case-insensitively: "M" selects the strings with the _female suffix and
                // "F" those with _male, while an empty or other value uses the no_gender pair.
                if (gender.equals("M", ignoreCase = true)) {
                    mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_varan_photo_title_female))
                    mBinding.hint.text = AppHelper.toSpannedHtml(getString(StringResourceIds.varan_photo_from_whatsapp_female))
                } else if (gender.equals("F", ignoreCase = true)) {
                    mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_varan_photo_title_male))
                    mBinding.hint.text = AppHelper.toSpannedHtml(getString(StringResourceIds.varan_photo_from_whatsapp_male))
                } else {
                    mBinding.title.text = AppHelper.toSpannedHtml(getString(StringResourceIds.add_varan_photo_title_no_gender))
                    mBinding.hint.text = AppHelper.toSpannedHtml(getString(StringResourceIds.varan_photo_from_whatsapp_no_gender))
                }
            }
        }
        // A horizontal, non-reversed layout puts the album tiles in one row.
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        mBinding.list.setLayoutManager(layoutManager)
        // The strip is shown here only when read access is already held; otherwise it appears
        // later, from the camera-permission result, if gallery access has been granted by then.
        val permissionGranted =
            ContextCompat.checkSelfPermission(this@ChoosePhotosFromActivity, galleryPermission)
        if(permissionGranted == PackageManager.PERMISSION_GRANTED){
            showGalleryPicker()
        }
    }

    /**
     * Puts the album area into its strip state: shows the list, label and selection, hides count,
     * shadow and cancel, clears the background and side margins, and shows the spinner.
     * onAlbumsLoaded later hides the spinner.
     */
    private fun showGalleryPicker() {
        isGalleryShown = true
        mBinding.list.visibility = View.VISIBLE
        mBinding.label.visibility = View.VISIBLE
        mBinding.selection.visibility = View.VISIBLE
        mBinding.count.visibility = View.GONE
        mBinding.shadow.visibility = View.GONE
        mBinding.cancel.visibility = View.GONE
        mBinding.albumLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
        // The layout params are edited and then assigned back, so the zero margins take effect.
        val layoutParams = mBinding.albumLayout.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.leftMargin = 0
        layoutParams.rightMargin = 0
        mBinding.albumLayout.layoutParams = layoutParams
        mBinding.progress.visibility = View.VISIBLE
        // The task gets the application context and this activity as its listener; the albums
        // arrive later through onAlbumsLoaded.
        GetGalleryAlbumsTask(applicationContext, this)
    }

    /**
     * Enabled from creation, so it consumes every back press. Only "editAddPhoto" closes the
     * screen, after setting HomeScreenActivity.pendingUploadSkip; "registrationAddPhoto", the
     * empty string and any other value all leave the screen open.
     */
    val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (backPressSource.isNotEmpty()) {
                
                when {
                    // Back press is ignored during registration
                    backPressSource.equals("registrationAddPhoto") -> {
                        return
                    }
                    backPressSource.equals("editAddPhoto") -> {
                        HomeScreenActivity.pendingUploadSkip = true
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Opens the full album list and hands over the albums already loaded through AlbumsList;
     * FronPhotoPermission is false here, unlike the permission-grant path, which sends true and no
     * list.
     */
    fun openGalleryAlbums() {
        val gallaryIntent = Intent(applicationContext, ChooseGalleryAlbumActivity::class.java)
        gallaryIntent.putExtra("PhotoPageSource", pageSource)
        gallaryIntent.putExtra("FronPhotoPermission", false)
        gallaryIntent.putExtra("AlbumsList", mViewModel.albums)
        startActivityForResult(gallaryIntent, choosePhotoRequestCode)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onItemClick(parent: RecyclerView, clickView: View, position: Int) {
        // For registration sources, the phone-picture choice is logged before any navigation.
        if(pageSource != null) {

            if (pageSource!!.contains("registrationAddPhoto")) {
                AppAnalyticsManager.EventTracker.logEvent(
                    this,
                    "Registration",
                    "addphoto-phonepicture",
                    "Submitted"
                )
            }
        }
        // The last of the (at most four) album tiles is the "more" tile and opens the full album
        // list; the others open that album directly.
        if (position == mViewModel.selectedItems.size - 1) {
            // With seven albums the strip has four tiles, and position 3 opens the full list. With
            // three albums the strip holds all three, so position 2 (the last real album) also
            // opens the full list rather than that album.
            openGalleryAlbums()
        } else {
            // Other positions index albums directly; this matches the tapped tile because
            // selectedItems holds the first albums in the same order.
            val choosePhotoIntent = Intent(applicationContext, ChoosePhotoActivity::class.java)
            choosePhotoIntent.putExtra("PhotoPageSource", pageSource)
            choosePhotoIntent.putExtra("SelectedAlbumName", mViewModel.albums.get(position).bucketName)
            choosePhotoIntent.putExtra("SelectedBucketId", mViewModel.albums.get(position).bucketId)
            startActivityForResult(choosePhotoIntent, choosePhotoRequestCode)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == cameraPhotoRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                val nbApplication = application as NBAppApplication
                val selectedImagesList : MutableList<String> = ArrayList()
                // Above API 23 the capture is read from the application's pendingUri, otherwise
                // from its cacheFile; in both cases ImageSaver writes it out, and the resulting
                // path becomes the single list entry.
                if (Build.VERSION.SDK_INT > 23) {

                    if (nbApplication.pendingUri != null) {

                        val file = ImageSaver.getInstance(this)
                                .saveUriToFile(nbApplication.pendingUri!!)

                        selectedImagesList.add(file.path)
                    }
                    else if(nbApplication.pendingUri == null){
                        // When no capture was recorded, the user sees a retry message and the list
                        // stays empty.
                        Toast.makeText(this,"Temporarily Issue, pls try again",Toast.LENGTH_SHORT).show()

                    }
                } else {
                    if (nbApplication.cacheFile != null) {

                        val file = ImageSaver.getInstance(this)
                                .saveFile(nbApplication.cacheFile!!)

                        selectedImagesList.add(file.path)
                    }
                    else if(nbApplication.cacheFile == null){
                        Toast.makeText(this,"Temporarily Issue, pls try again",Toast.LENGTH_SHORT).show()

                    }
                }
                // The preview screen is started even when the list is empty; it uses
                // choosePhotoRequestCode, so its RESULT_OK also closes this screen.
                val addPhotoIntent = Intent(applicationContext, AddPhotoFullImageActivity::class.java)
                addPhotoIntent.putExtra("PhotoPageSource", pageSource)
                addPhotoIntent.putExtra("PhotoPath", selectedImagesList as ArrayList<String>)
                startActivityForResult(addPhotoIntent, choosePhotoRequestCode)
            }
        } else if (requestCode == choosePhotoRequestCode) {
            // Any child started with choosePhotoRequestCode that returns RESULT_OK ends this
            // screen; other results leave it open.
            if (resultCode == Activity.RESULT_OK) {
                finish()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == readPermissionRequestCode) {
            // An empty grantResults array, which Android delivers when a request is interrupted,
            // is handled as a denial.
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val gallaryIntent = Intent(applicationContext, ChooseGalleryAlbumActivity::class.java)

                gallaryIntent.putExtra("PhotoPageSource", pageSource)
                // Sends FronPhotoPermission as true and no AlbumsList, unlike openGalleryAlbums.
                gallaryIntent.putExtra("FronPhotoPermission", true)
                startActivityForResult(gallaryIntent, choosePhotoRequestCode)
                // Two seconds after launch, this appends a three-step path to the shared
                // PhotoAnalyticsScreen.screenName, tracks it, then resets it to empty for the next
                // flow. When AppUtils.isRegistrationLog is set, only a registrationAddPhoto source
                // logs anything; when it is not set, the ChoosePhotos path is always logged.
                Handler().postDelayed({
                    if(AppUtils.isRegistrationLog) {
                        if (pageSource!!.contains("registrationAddPhoto")) {
                            PhotoAnalyticsScreen.screenName += "/AddPhotoActivity"
                            PhotoAnalyticsScreen.screenName += "/PermissionActivity"
                            PhotoAnalyticsScreen.screenName += "/GalleryAlbumsActivity"
                            AppAnalyticsManager.trackScreen(
                                    this,
                                    PhotoAnalyticsScreen.screenName
                            )
                            PhotoAnalyticsScreen.screenName = ""
                        }
                    }else{
                        PhotoAnalyticsScreen.screenName += "/ChoosePhotosActivity"
                        PhotoAnalyticsScreen.screenName += "/PermissionActivity"
                        PhotoAnalyticsScreen.screenName += "/ChooseGalleryAlbumsActivity"
                        AppAnalyticsManager.trackScreen(this, PhotoAnalyticsScreen.screenName)
                        PhotoAnalyticsScreen.screenName = ""
                    }
                }, 2000)
            } else {
                // While Android still offers a rationale, the denial is stored and a dialog is
                // shown that hands galleryPermission and readPermissionRequestCode to
                // PhotoPermissionListener. Once no rationale is offered and a denial was stored
                // earlier, the settings dialog appears instead. A first denial with no rationale
                // and no stored flag shows nothing.
                var permissionDeniedPreviously = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference(false, "galler_permission_denied") as Boolean
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, galleryPermission)) {
                    AppPreferences.PreferencesProvider.getInstance(applicationContext).putPreference(1, true, "galler_permission_denied")
                    showPermissionDialogWithAction(getString(StringResourceIds.permission_camera_access_required),"noContent", getString(StringResourceIds.storage_alert), getString(StringResourceIds.permission_continue),
                        getString(StringResourceIds.not_now), galleryPermission, readPermissionRequestCode)
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, galleryPermission) && permissionDeniedPreviously){
                    showPermissionDialog(getString(StringResourceIds.permission_camera_access_required),getString(StringResourceIds.storage_alert), "noContent", getString(StringResourceIds.settings_alert),
                        getString(StringResourceIds.settings), getString(StringResourceIds.not_now))
                }
            }
        } else if (requestCode == cameraPermissionRequestCode) {
            if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Every entry must be granted, not only the first; any denial reopens the camera
                // permission dialog instead of opening the camera.
                var allPermissionsGranted = true
                for (permission in grantResults) {
                    if (permission == PackageManager.PERMISSION_DENIED) {
                        allPermissionsGranted = false
                        break
                    }
                }
                if(allPermissionsGranted) {
                    AppHelper.openCameraForPhoto(this, pageSource, cameraPhotoRequestCode)
                } else {
                    AppHelper.showCameraPermissionDialog(this, cameraPermissionRequestCode)
                }

                // Gallery access may already be held when camera access is granted; if so and the
                // strip is not yet up, it is shown now.
                if (!isGalleryShown
                    && ContextCompat.checkSelfPermission(this, galleryPermission)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    showGalleryPicker()
                }

            } else {
                // Follows the same pattern as the gallery denial, but with its own stored flag,
                // "camera_permission_denied", and the camera texts.
                var permissionDeniedPreviously = AppPreferences.PreferencesProvider.getInstance(applicationContext).getPreference(false, "camera_permission_denied") as Boolean
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    AppPreferences.PreferencesProvider.getInstance(applicationContext).putPreference(1, true, "camera_permission_denied")
                    showPermissionDialogWithAction(getString(StringResourceIds.permission_camera_access_required),getString(StringResourceIds.camera_alert), getString(StringResourceIds.storage_alert), getString(StringResourceIds.permission_continue),
                        getString(StringResourceIds.not_now), Manifest.permission.CAMERA, cameraPermissionRequestCode)
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && permissionDeniedPreviously) {
                    showPermissionDialog(getString(StringResourceIds.permission_camera_access_required),getString(StringResourceIds.camera_alert), getString(StringResourceIds.storage_alert), getString(StringResourceIds.settings_alert),
                        getString(StringResourceIds.settings), getString(StringResourceIds.not_now))
                }
            }
        }
    }

    /**
     * Builds a popup that neither outside taps nor back can close, so only its two buttons dismiss
     * it. A contentNote of "noContent" hides the content line, and the confirm button gets
     * PhotoPermissionListener with the given permission and request code.
     */
    fun showPermissionDialogWithAction(allowContent: String,contentNote: String, dontTurnAllowContent: String, yesCTA: String, noCTA: String, permission:String, requestCode:Int) {

        val alertDialog: AlertDialog = AlertDialog.Builder(this, StyleResourceIds.CustomAlertDialog).create()
        val view = layoutInflater.inflate(LayoutRes.permission_popup, null)
        val permissionAllow = view.findViewById<TextView>(IdRes.permission_allow)
        val permisionAllowContent = view.findViewById<TextView>(IdRes.permission_allow_content)
        val permissionAllowContentNote = view.findViewById<TextView>(IdRes.permission_allow_content_note)
        val permissionDontAllow = view.findViewById<TextView>(IdRes.settings_alert)
        val permisionAllowCTA = view.findViewById<TextView>(IdRes.permission_later_not)
        val permissionLater = view.findViewById<TextView>(IdRes.permission_later)
        permissionAllow.text = allowContent
        if (contentNote == "noContent")
            permisionAllowContent.visibility = View.GONE
        else
            permisionAllowContent.text = contentNote
        permissionAllowContentNote.text = dontTurnAllowContent
        permissionDontAllow.visibility = View.VISIBLE
        permisionAllowCTA.setText(yesCTA)
        permissionLater.setText(noCTA)

        alertDialog.setView(view)

        permisionAllowCTA.setOnClickListener(PhotoPermissionListener(alertDialog, this, permission, requestCode))
        permissionLater.setOnClickListener { alertDialog.dismiss() }

        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    /**
     * Uses the same popup layout, but here "noContent" is tested on dontTurnAllowContent and hides
     * the note line, the settings_alert view gets allowContentNote as text, and the confirm button
     * goes to ClickActionListener with the value 2.
     */
    private fun showPermissionDialog(allowContent: String, contentNote: String, dontTurnAllowContent: String, allowContentNote: String, yesCTA: String, noCTA: String) {

        val alertDialog: AlertDialog = AlertDialog.Builder(this, StyleResourceIds.CustomAlertDialog).create()
        val view = layoutInflater.inflate(LayoutRes.permission_popup, null)
        val permissionAllow = view.findViewById<TextView>(IdRes.permission_allow)
        val permisionAllowContent = view.findViewById<TextView>(IdRes.permission_allow_content)
        val permissionAllowContentNote = view.findViewById<TextView>(IdRes.permission_allow_content_note)
        val permissionDontAllow = view.findViewById<TextView>(IdRes.settings_alert)
        val permisionAllowCTA = view.findViewById<TextView>(IdRes.permission_later_not)
        val permissionLater = view.findViewById<TextView>(IdRes.permission_later)
        permissionAllow.text = allowContent
        permisionAllowContent.text = contentNote
        if (dontTurnAllowContent == "noContent")
            permissionAllowContentNote.visibility = View.GONE
        else
            permissionAllowContentNote.text = dontTurnAllowContent
        permissionDontAllow.text = allowContentNote
        permisionAllowCTA.setText(yesCTA)
        permissionLater.setText(noCTA)

        alertDialog.setView(view)

        permisionAllowCTA.setOnClickListener(ClickActionListener(alertDialog, this, 2))
        permissionLater.setOnClickListener { alertDialog.dismiss() }

        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Repeats the registration screen_view log each time the screen comes to the foreground,
        // including after a child activity returns.
        if (pageSource != null) {
            if (pageSource!!.contains("registrationAddPhoto")) {
                FirebaseAnalytics.getInstance(this).logEvent(
                    "screen_view",
                    Bundle().apply {
                        putString("screen_name", "registration/addphoto")
                        putString("screen_class", "registration/addphoto")
                    }
                )
                Log.d("AppAnalyticsManager-Screen", "registration/addphoto")
            }
        }
    }

    override fun onAlbumsLoaded(result: ArrayList<ImageBucket>){
        // Posts the result onto the main thread, where views may be changed, and drops it if the
        // activity is already finishing.
        GlobalScope.launch(Dispatchers.Main) {
            if (!isFinishing) {
                mViewModel.albums = result
                // Show at most the first 4 albums
                mViewModel.selectedItems.clear()
                // Seven albums, for example, give the first four in order, and three albums give
                // all three.
                if (mViewModel.albums.size > 4) {
                    for (i in 0 until  4) {
                        mViewModel.selectedItems.add(mViewModel.albums[i])
                    }
                } else {
                    mViewModel.selectedItems.addAll(mViewModel.albums)
                }
                // mGridAdapter is assigned only here, freshly on each load, with this activity as
                // click listener so that taps reach onItemClick.
                mGridAdapter = GalleryFoldersAdapter(this@ChoosePhotosFromActivity, mViewModel.selectedItems)
                mGridAdapter.listener = this@ChoosePhotosFromActivity
                mBinding.list.setAdapter(mGridAdapter)
                mBinding.progress.visibility = View.GONE
            }
        }
    }
}
