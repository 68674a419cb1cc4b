/*
 * Loads the non-GIF images of one MediaStore bucket, newest first, as SdcardPhoto items and passes
 * them to the task's callback. The query runs as one async job on the given scope. invoke suspends
 * until that job finishes and then calls onPhotosLoaded once. The list is empty when there is
 * nothing to show.
 */
package nortetor.app.view.photo

import android.net.Uri
import android.provider.MediaStore
import java.io.File
import nortetor.app.model.entity.SdcardPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Queries MediaStore for the images of the task's bucket and hands them to the task's callback.
 */
class PhotoLoadCoroutine(private val task: GetGalleryPhotosTask) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // awaitAll over a single deferred gives a one-element list, so [0] is that job's photo
        // list.
        val result: ArrayList<SdcardPhoto>? = awaitAll(scope.async {
            // task.folderPath is bound as the BUCKET_ID selection argument. When it is null, no
            // query runs and the empty list below is returned.
            task.folderPath?.let { folderPath ->
                val photos = ArrayList<SdcardPhoto>()
                task.context.contentResolver.also { cr ->
                    cr.query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(
                                    MediaStore.Images.Media.DATA,
                                    MediaStore.Files.FileColumns._ID,
                                    MediaStore.Files.FileColumns.BUCKET_ID, // <--- THIS IS THE ALBUM ID
                                    MediaStore.Images.ImageColumns.DATE_ADDED
                            ),
                            "${MediaStore.Files.FileColumns.BUCKET_ID}=?" + " AND " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " LIKE 'image/%' " + " AND " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " != 'image/gif' " + " AND " +
                            MediaStore.Files.FileColumns.MIME_TYPE + " != 'image/giff' ", 
                            arrayOf(folderPath),
                            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // A null cursor or an empty result skips this loop and leaves photos
                            // empty. Otherwise only the DATA column is read: each row's file path
                            // becomes a file Uri, kept in DATE_ADDED descending order.
                            val idxSdcardPhotoPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                            do {
                                photos.add(
                                        SdcardPhoto().apply {
                                            sdcardPath = Uri.fromFile(File(cursor.getString(idxSdcardPhotoPath)))
                                        }
                                )
                            } while (cursor.moveToNext())
                        }
                    }
                }
                return@async photos
            }

            return@async arrayListOf<SdcardPhoto>()
        })[0]

        // The callback runs only after the query job has finished, in the coroutine that called
        // invoke.
        task.callback.onPhotosLoaded(result ?: arrayListOf())
    }
}
