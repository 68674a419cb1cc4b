/*
 * Saves an image from a Uri or a File into a new cache file as JPEG, decoding at ARGB_8888, by
 * handing its Context to ImageUtils.saveToCache.
 */
package nortetor.app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public final class ImageSaver {

    public final Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    public final Bitmap.Config config = Bitmap.Config.ARGB_8888;

    public Context context;

    public ImageSaver(Context context) {
        this.context = context;
    }

    public ImageSaver() {
    }

    /**
     * Each call returns a new instance; the lock only guards that creation.
     */
    public static ImageSaver getInstance(Context context) {
        synchronized (ImageSaver.class) {
            return new ImageSaver(context);
        }
    }

    public final File saveUriToFile(Uri imageUri) {
        return ImageUtils.saveToCache(context, imageUri, format, config);
    }

    /**
     * Wrapping the File as a file Uri sends it down the orientation branch that reads EXIF from
     * the path.
     */
    public final File saveFile(File file) {
        Uri imageUri = Uri.fromFile(file);
        return ImageUtils.saveToCache(context, imageUri, format, config);
    }
}
