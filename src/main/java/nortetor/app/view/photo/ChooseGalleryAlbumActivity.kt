package nortetor.app.view.photo

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nortetor.app.DrawableRes
import nortetor.app.IdRes
import nortetor.app.LayoutRes
import nortetor.app.NBAppApplication
import nortetor.app.StringResourceIds
import nortetor.app.StyleResourceIds
import nortetor.app.common.AppUtils
import nortetor.app.common.ClickActionDispatcher
import nortetor.app.common.ImageSaver
import nortetor.app.common.ViewActionListener
import nortetor.app.databinding.GalleryBinding
import nortetor.app.model.entity.ImageBucket
import nortetor.app.view.BaseActivity

/**
 * All the gallery's albums, the first tile being the camera (except for a horoscope). For a trust
 * badge ("TrustBadgeUpload") the passport_uploadsheet bottom sheet collects the front (and, with
 * FrontAndBack, the back) picture, each taken from an album, the system gallery or the camera, and
 * uploads them through ImageUploadService; "TrustBadgeUploadCompleted" brings the result.
 */
class ChooseGalleryAlbumActivity : BaseActivity(), GalleryAlbumsAdapter.OnAlbumClickListener,
    GetGalleryAlbumsTask.OnAlbumsLoadedListener {
    lateinit var mBinding: GalleryBinding
    var photoPageSource: String? = null
    var frontAndBack = false
    var trustBadgeObject: String? = null
    var isFrontSelected = false
    // Times the sheet was left for the albums; back returns to the sheet that many times.
    var backStepCount = 0
    val choosePhotoRequestCode = 1002
    private val cameraPhotoRequestCode = 1001
    private val galleryPermissionRequestCode = 101
    private val cameraPermissionRequestCode = 102
    private var albums = ArrayList<ImageBucket>()
    lateinit var bottomSheetDialog: BottomSheetDialog
    lateinit var frontImageView: ImageView
    lateinit var backImageView: ImageView
    private lateinit var submitLayout: View
    var frontImagePath: String? = ""
    var backImagePath: String? = ""
    val selectedPaths: MutableList<String> = ArrayList()
    var progressDialog: AlertDialog? = null
    var isReceiverRegistered = false

    private val galleryPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

    // The front/back upload's result: success closes the page, a failure leaves the sheet to retry.
    val uploadCompletedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            progressDialog?.dismiss()
            selectedPaths.clear()
            val message = intent?.getStringExtra("MESSAGETEXT")
            if (intent?.getBooleanExtra("UploadStatus", false) == true) {
                Toast.makeText(this@ChooseGalleryAlbumActivity, message, Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                Toast.makeText(this@ChooseGalleryAlbumActivity,
                    if (message.isNullOrEmpty()) getString(StringResourceIds.upload_unsuccessful_try_again) else message, Toast.LENGTH_SHORT).show()
                submitLayout.setBackgroundResource(DrawableRes.theme_bg)
            }
        }
    }

    val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (backStepCount > 0) {
                backStepCount--
                bottomSheetDialog.show()
            } else {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = DataBindingUtil.setContentView(this, LayoutRes.activity_choose_gallery_album)
        onBackPressedDispatcher.addCallback(this, backPressCallback)
        photoPageSource = intent?.getStringExtra("PhotoPageSource")
        frontAndBack = intent?.getBooleanExtra(AppUtils.frontAndBackKey, false) ?: false
        trustBadgeObject = intent?.getStringExtra("TrustBadgeObject")
        mBinding.back.setOnClickListener(FinishActivityListener(this, 0))
        mBinding.viewGallery.setOnClickListener(AlbumClickListener(this, 0))
        progressDialog = AlertDialog.Builder(this).setView(ProgressBar(this)).setCancelable(false).create()

        bottomSheetDialog = BottomSheetDialog(this, StyleResourceIds.CustomBottomSheetDialogTheme)
        val sheet = layoutInflater.inflate(LayoutRes.passport_uploadsheet, null)
        bottomSheetDialog.setContentView(sheet)
        frontImageView = sheet.findViewById(IdRes.front_img)
        backImageView = sheet.findViewById(IdRes.back_img)
        submitLayout = sheet.findViewById(IdRes.passport_upload)
        submitLayout.setBackgroundResource(DrawableRes.grey_btn_border)
        sheet.findViewById<View>(IdRes.front_side).setOnClickListener(ClickActionDispatcher(3, this))
        sheet.findViewById<View>(IdRes.back_side).setOnClickListener {
            requestGalleryPermission()
            isFrontSelected = false
            bottomSheetDialog.dismiss()
            backStepCount++
        }
        if (!frontAndBack) sheet.findViewById<View>(IdRes.back_side).visibility = View.GONE
        submitLayout.setOnClickListener(AlbumClickListener(this, 1))
        sheet.findViewById<View>(IdRes.close_icon).setOnClickListener(FinishActivityListener(this, 1))

        val albumsList = intent?.getParcelableArrayListExtra<ImageBucket>("AlbumsList")
        if (photoPageSource.equals("TrustBadgeUpload", ignoreCase = false)) {
            bottomSheetDialog.show()
        } else if (albumsList != null) {
            onAlbumsLoaded(albumsList)
        } else {
            requestGalleryPermission()
        }
    }

    fun getSubmitLayout(): View = submitLayout

    /** Loads the albums when the gallery may be read; otherwise explains or asks for the permission. */
    fun requestGalleryPermission() {
        if (ContextCompat.checkSelfPermission(this, galleryPermission) == PackageManager.PERMISSION_GRANTED) {
            if (albums.isEmpty()) {
                mBinding.loader.visibility = View.VISIBLE
                GetGalleryAlbumsTask(applicationContext, this)
            }
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, galleryPermission)) {
            showPermissionDialog(false)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(galleryPermission), galleryPermissionRequestCode)
        }
    }

    /** The permission_popup: "continue" asks again, or with [toSettings] opens the app's settings; "not now" closes the page. */
    private fun showPermissionDialog(toSettings: Boolean) {
        val alertDialog: AlertDialog = AlertDialog.Builder(this, StyleResourceIds.CustomAlertDialog).create()
        val view = layoutInflater.inflate(LayoutRes.permission_popup, null)
        view.findViewById<TextView>(IdRes.permission_allow).text = getString(StringResourceIds.permission_camera_access_required)
        view.findViewById<TextView>(IdRes.permission_allow_content).visibility = View.GONE
        view.findViewById<TextView>(IdRes.permission_allow_content_note).text = getString(StringResourceIds.storage_alert)
        val allow = view.findViewById<TextView>(IdRes.permission_later_not)
        val later = view.findViewById<TextView>(IdRes.permission_later)
        later.text = getString(StringResourceIds.not_now)
        if (toSettings) {
            view.findViewById<TextView>(IdRes.settings_alert).text = getString(StringResourceIds.settings_alert)
            allow.text = getString(StringResourceIds.settings)
            allow.setOnClickListener(ViewActionListener(alertDialog, 0, this))
        } else {
            allow.text = getString(StringResourceIds.permission_continue)
            allow.setOnClickListener(PermissionRequestListener(alertDialog, this, arrayOf(galleryPermission), galleryPermissionRequestCode))
        }
        later.setOnClickListener(DismissAndFinishListener(alertDialog, this, if (toSettings) 1 else 0))
        alertDialog.setView(view)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (requestCode == galleryPermissionRequestCode) {
            if (granted) requestGalleryPermission()
            else showPermissionDialog(!ActivityCompat.shouldShowRequestPermissionRationale(this, galleryPermission))
        } else if (requestCode == cameraPermissionRequestCode) {
            if (granted) openCamera()
            else AppUtils.AppHelper.showCameraPermissionDialog(this, cameraPermissionRequestCode)
        }
    }

    override fun onAlbumsLoaded(albums: ArrayList<ImageBucket>) {
        GlobalScope.launch(Dispatchers.Main) {
            if (!isFinishing) {
                this@ChooseGalleryAlbumActivity.albums = albums
                val adapter = GalleryAlbumsAdapter(this@ChooseGalleryAlbumActivity, albums, photoPageSource ?: "")
                adapter.listener = this@ChooseGalleryAlbumActivity
                mBinding.gallery.adapter = adapter
                mBinding.loader.visibility = View.GONE
            }
        }
    }

    private fun openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            AppUtils.AppHelper.openCameraForPhoto(this, photoPageSource, cameraPhotoRequestCode)
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
        }
    }

    override fun onItemClick(position: Int) {
        val horoscope = photoPageSource.equals("HoroscopeFromGallery", ignoreCase = true)
        if (position == 0 && !horoscope) {
            openCamera()
            return
        }
        val album = albums[if (horoscope) position else position - 1]
        val intent = Intent(applicationContext, ChoosePhotoActivity::class.java)
        intent.putExtra("PhotoPageSource", photoPageSource)
        intent.putExtra("SelectedAlbumName", album.bucketName)
        intent.putExtra("SelectedBucketId", album.bucketId)
        if (photoPageSource.equals("TrustBadgeUpload", ignoreCase = false)) {
            intent.putExtra(AppUtils.frontAndBackKey, frontAndBack)
            intent.putExtra("TrustBadgeObject", trustBadgeObject)
        }
        startActivityForResult(intent, choosePhotoRequestCode)
    }

    /** A trust badge picture fills the side chosen on the sheet, which shows again ready to upload. */
    private fun setDocumentPath(path: String) {
        if (isFrontSelected) {
            frontImagePath = path
            AppUtils.unusedCounter = 1
            Glide.with(this).load(path).into(frontImageView)
        } else {
            backImagePath = path
            AppUtils.unusedCounter = 2
            Glide.with(this).load(path).into(backImageView)
        }
        submitLayout.setBackgroundResource(DrawableRes.theme_bg)
        if (backStepCount > 0) backStepCount--
        bottomSheetDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        val trustBadge = photoPageSource.equals("TrustBadgeUpload", ignoreCase = false)
        if (requestCode == cameraPhotoRequestCode) {
            val cacheFile = (application as NBAppApplication).cacheFile ?: return
            val path = ImageSaver.getInstance(this).saveFile(cacheFile).path
            if (trustBadge) {
                setDocumentPath(path)
            } else {
                val addPhotoIntent = Intent(applicationContext, AddPhotoFullImageActivity::class.java)
                addPhotoIntent.putExtra("PhotoPageSource", photoPageSource)
                addPhotoIntent.putExtra("PhotoPath", arrayListOf(path))
                startActivityForResult(addPhotoIntent, choosePhotoRequestCode)
            }
        } else if (requestCode == choosePhotoRequestCode) {
            val path = data?.getStringExtra("SelectedImagePath")
            if (trustBadge && path != null) {
                setDocumentPath(path)
            } else {
                // A profile photo upload has started: this page closes, and the add-photo screen with it.
                setResult(RESULT_OK)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadCompletedReceiver)
        }
        if (bottomSheetDialog.isShowing) bottomSheetDialog.dismiss()
    }
}
