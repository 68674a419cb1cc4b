package nortetor.app.view.photo

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import nortetor.app.model.entity.ImageBucket

/**
 * Reads the device's image albums (MediaStore buckets) with the same image filter as
 * PhotoLoadCoroutine: newest album first, each with its newest photo as cover and its photo count.
 */
class GalleryHelper {

    fun collectBuckets(context: Context): List<ImageBucket> {
        val buckets = LinkedHashMap<Long, ImageBucket>()
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA
            ),
            MediaStore.Files.FileColumns.MIME_TYPE + " LIKE 'image/%' AND " +
                    MediaStore.Files.FileColumns.MIME_TYPE + " != 'image/gif' AND " +
                    MediaStore.Files.FileColumns.MIME_TYPE + " != 'image/giff'",
            null,
            MediaStore.Images.ImageColumns.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val bucketId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID))
                val bucket = buckets.getOrPut(bucketId) {
                    ImageBucket().apply {
                        this.bucketId = bucketId
                        bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                        dateTaken = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN))
                        data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                        dataUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                        )
                    }
                }
                bucket.totalCount++
            }
        }
        return ArrayList(buckets.values)
    }
}
