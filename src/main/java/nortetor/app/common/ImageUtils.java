/*
 * Decodes an image from a Uri into a bitmap scaled to fit a fixed display box and rotated by its
 * EXIF or MediaStore orientation, then saves it as a file. saveToCache calls decodeScaled and
 * compresses the result into a fresh file path from AppUtils. decodeScaled reads only the bounds
 * first, works out a target size and a power-of-two sample size from them, decodes the sampled
 * bitmap, draws it scaled into the target, then rotates that target.
 */
package nortetor.app.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils {

    /**
     * Any existing file at the new path is deleted first, and the File is returned even when
     * opening the stream failed and nothing was written.
     */
    public static File saveToCache(Context context, Uri imageUri, Bitmap.CompressFormat compressFormat, Bitmap.Config config) {
        String path = AppUtils.AppHelper.Companion.createImageFile(context).toString();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(path);
            Bitmap resizedBitmap = decodeScaled(context, imageUri, config);
            resizedBitmap.compress(compressFormat, 100, outputStream);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioex) {
                    // closing failure is ignored
                }
            }
        }

        return file;
    }

    /**
     * Returns the scaled, rotated target; if no pixels could be decoded, the target stays blank
     * and a toast tells the user.
     */
    public static Bitmap decodeScaled(Context context, Uri uri, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: the decode fills outWidth and outHeight without allocating pixels, so
        // bitmap normally stays null here.
        options.inJustDecodeBounds = true;
        Bitmap bitmapTarget = null;
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            parcelFileDescriptor =
                    context.getContentResolver().openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (parcelFileDescriptor != null) {
            bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
        }
        // Because a bounds-only decode returns null, this repeat usually runs; its return value is
        // dropped and only options are refreshed.
        if (bitmap == null) {
            try {
                BitmapFactory.decodeFileDescriptor(
                        parcelFileDescriptor.getFileDescriptor(), null, options);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        int threshold;
        int minSize;
        // Sides at or below the threshold are raised to the minimum; for a taller-than-wide image
        // the limits are 300 and 360, so 200 wide by 250 high becomes 360 by 360.
        if (outHeight > outWidth) {
            threshold = 300;
            minSize = 360;
        } else {
            threshold = 360;
            minSize = 300;
        }
        if (outWidth <= threshold) {
            outWidth = minSize;
        }
        if (outHeight <= threshold) {
            outHeight = minSize;
        }
        // The box is 1080 wide by 1920 high, swapped to 1920 by 1080 when the clamped image is
        // taller than wide.
        float dispWidth = 1080.0F;
        float dispHeight = 1920.0F;
        if (outHeight > outWidth) {
            dispWidth = 1920.0F;
            dispHeight = 1080.0F;
        }
        if (outWidth < 0 || outHeight < 0) {
            Bitmap boundsBitmap = BitmapFactory.decodeFileDescriptor(
                    parcelFileDescriptor.getFileDescriptor(), null, options);
            outWidth = boundsBitmap.getWidth();
            outHeight = boundsBitmap.getHeight();
        }
        // When either side exceeds the box, the side that overflows most is fitted and the other
        // scaled by the same factor: 4000 by 3000 has ratio 1.33 against 0.5625, so it scales by
        // 1080/4000 = 0.27 to 1080 by 810.
        float imgRatio = (float) outWidth / (float) outHeight;
        float maxRatio = dispWidth / dispHeight;
        if (outHeight > dispHeight || outWidth > dispWidth)
            if (imgRatio < maxRatio) {
                imgRatio = dispHeight / (float) outHeight;
                outWidth = (int) ((float) outWidth * imgRatio);
                outHeight = (int) dispHeight;
            } else if (imgRatio > maxRatio) {
                imgRatio = dispWidth / (float) outWidth;
                outHeight = (int) ((float) outHeight * imgRatio);
                outWidth = (int) dispWidth;
            } else {
                outHeight = (int) dispHeight;
                outWidth = (int) dispWidth;
            }
        // Ends at the largest power of two that still leaves each raw side at or above the target:
        // 4000 by 3000 into 1080 by 810 gives 2, since dividing 3000 by 4 gives 750, under 810; it
        // stays 1 when neither raw side exceeds the target.
        int scale = 1;
        int halfHeight = options.outHeight;
        int halfWidth = options.outWidth;
        if (halfHeight > outHeight || halfWidth > outWidth) {
            halfHeight /= 2;
            // doubles the sample size while both halved sides still cover the target size
            for (halfWidth /= 2;
                 halfHeight / scale >= outHeight && halfWidth / scale >= outWidth; scale *= 2) {

            }
        }

        options.inSampleSize = scale;
        // The bounds-pass bitmap is reused as pixel storage only when that pass returned one.
        if (bitmap != null)
            options.inBitmap = bitmap;
        // From here the decode produces real pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];

        // An OutOfMemoryError is caught, so bitmap keeps its earlier value and the method goes on.
        try {
            if (parcelFileDescriptor != null)
                bitmap = BitmapFactory.decodeFileDescriptor(
                        parcelFileDescriptor.getFileDescriptor(), null, options);
            if (bitmap == null) {
                try {
                    BitmapFactory.decodeFileDescriptor(
                            parcelFileDescriptor.getFileDescriptor(), null, options);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        try {
            // If allocating the target runs out of memory, bitmapTarget stays null.
            bitmapTarget = Bitmap.createBitmap(outWidth, outHeight, config);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        Paint paint = new Paint(2);
        // After the real decode, options.outWidth and outHeight hold the sampled size, so these
        // factors map it onto the target: 2000 by 1500 into 1080 by 810 gives 0.54 on both axes.
        imgRatio = (float) outWidth / (float) options.outWidth;
        maxRatio = (float) outHeight / (float) options.outHeight;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(imgRatio, maxRatio, 0.0F, 0.0F);
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmapTarget);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        } else {
            Toast.makeText(context.getApplicationContext(), "Unable to access this Image", Toast.LENGTH_SHORT).show();
        }

        try {
            Matrix matrix = new Matrix();
            int orientation;
            // For content Uris above API level M, orientation comes from the stream's EXIF tag,
            // with 6, 3 and 8 mapped to 90, 180 and 270 degrees; lower levels read the MediaStore
            // orientation column, which holds degrees.
            if ("content".equals(uri.getScheme())) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    try {
                        ExifInterface exif = new ExifInterface(context.getContentResolver().openInputStream(uri));
                        orientation = exif.getAttributeInt("Orientation", 1);
                        if (orientation == 6) {
                            orientation = 90;
                        } else if (orientation == 3) {
                            orientation = 180;
                        } else if (orientation == 8) {
                            orientation = 270;
                        } else {
                            orientation = 0;
                        }

                    } catch (IOException e) {
                        // A failed EXIF read means no rotation.
                        orientation = 0;
                        e.printStackTrace();
                    }
                } else {
                    orientation = 0;
                    String[] projection = new String[]
                            {
                                    MediaStore.Images.ImageColumns.ORIENTATION
                            };

                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    // A missing row leaves the orientation at 0.
                    if (cursor != null && cursor.moveToFirst()) {
                        int orientationColumnIndex = cursor.getColumnIndex(projection[0]);
                        orientation = cursor.getInt(orientationColumnIndex);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                switch (orientation) {
                    case 90: {
                        matrix.postRotate(90);
                        break;
                    }
                    case 180: {
                        matrix.postRotate(180);
                        break;
                    }
                    case 270: {
                        matrix.postRotate(270);
                    }
                }

            } else {
                // File Uris read EXIF straight from the path with the same 3, 6 and 8 mapping; any
                // other scheme gets no rotation.
                String imgPath = "";
                if ("file".equals(uri.getScheme())) {
                    imgPath = uri.getPath();

                    ExifInterface exif = new ExifInterface(imgPath.toString());
                    orientation = exif.getAttributeInt("Orientation", 0);
                    switch (orientation) {
                        case 3: {
                            matrix.postRotate(180);
                            break;
                        }
                        case 6: {
                            matrix.postRotate(90);
                            break;
                        }
                        case 8: {
                            matrix.postRotate(270);
                        }
                    }
                }
            }

            // Rotating builds a new bitmap from the whole target, and only then is the decoded
            // source recycled, so an IOException from the file branch returns the target scaled
            // but unrotated.
            int width = bitmapTarget.getWidth();
            int height = bitmapTarget.getHeight();
            bitmapTarget = Bitmap.createBitmap(bitmapTarget, 0, 0, width, height, matrix, true);
            if (bitmap != null)
                bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmapTarget;
    }
}
