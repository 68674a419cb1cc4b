package nortetor.app.view.photo

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.collection.ArrayMap
import apiserver.ApiServerStandIn
import nortetor.app.await
import nortetor.app.model.AppPreferences
import nortetor.app.model.api.ApiClient
import nortetor.app.model.api.ApiInterface
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

/** The run's MediaStore ("media" authority): the image rows a test made, filtered by BUCKET_ID=? when asked. */
class TestMediaProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val cursor = MatrixCursor(projection)
        rows.filter { args == null || it[MediaStore.Images.Media.BUCKET_ID].toString() == args[0] }
            .forEach { row -> cursor.addRow(projection!!.map { row[it] }) }
        return cursor
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        val rows = ArrayList<Map<String, Any>>()
    }
}

object PhotoTestSupport {
    val app get() = RuntimeEnvironment.getApplication()
    val server: ApiServerStandIn = ApiServerStandIn.shared()
    val prefs get() = AppPreferences.PreferencesProvider.getInstance(app)

    /** Registers a new member with the stand-in and stores what login stores; returns the mobile number. */
    fun member(mobile: String, maxPhotos: Int = 10, added: Int = 0): String {
        val form = ArrayMap<String, String>().apply { put("APPTYPE", "116"); put("MOBILENO", mobile); put("MCODE", "91") }
        val api = ApiClient.getInstance().getRetrofit()!!.create(ApiInterface::class.java)
        val r = api.getLoginOTP(form).execute()
        prefs.putPreference(2, r.body()!!.RESPONSE.MATRIID!!, "MatriId")
        prefs.putPreference(2, maxPhotos, "MaximumPhotoCount")
        prefs.putPreference(2, added, "AddedPhotoCount")
        prefs.putPreference(2, "en", "AppLanguage")
        return mobile
    }

    /** A PNG of the given colour (or, with [valid] false, a file that is no image). */
    fun image(name: String, valid: Boolean = true, file: File = File(app.filesDir, "$name.png")): File {
        FileOutputStream(file).use {
            if (valid) Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
            else it.write("not an image".toByteArray())
        }
        return file
    }

    /** Puts images in the media store: bucket 7 "Camera" with [count] photos, bucket 8 "Saved" with one. */
    fun gallery(count: Int) {
        Robolectric.setupContentProvider(TestMediaProvider::class.java, MediaStore.AUTHORITY)
        TestMediaProvider.rows.clear()
        for (i in 0..count) {
            val bucket = if (i < count) 7L else 8L
            TestMediaProvider.rows.add(mapOf(
                MediaStore.Images.Media._ID to i + 1L, MediaStore.Images.Media.BUCKET_ID to bucket,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME to if (bucket == 7L) "Camera" else "Saved",
                MediaStore.Images.Media.DATE_TAKEN to "0", MediaStore.Images.Media.DATE_ADDED to "0",
                MediaStore.Images.Media.DATA to image("photo$i").path))
        }
    }

    fun waitFor(condition: () -> Boolean) {
        await { condition().takeIf { it } }
    }
}
