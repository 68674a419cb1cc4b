/*
 * Abstract holder for one upload progress row, keeping the photo thumbnail, a cancel button, the
 * progress bar and a path label in public final fields. A subclass finds the views, and the base
 * class is handed no binding component and no observable fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class UploadProgressBinding extends ViewDataBinding {

    /**
     * photo and cancelUpload share a type, so only argument order keeps them apart.
     */
    public UploadProgressBinding(View view
            , AppCompatImageView photo
            , AppCompatImageView cancelUpload
            , ProgressBar progress
            , AppCompatTextView photoPath) {
        super(null, view, 0);
        this.photo = photo;
        this.cancelUpload = cancelUpload;
        this.progress = progress;
        this.photoPath = photoPath;
    }

    @NonNull
    public final AppCompatImageView photo;
    @NonNull
    public final AppCompatImageView cancelUpload;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final AppCompatTextView photoPath;
}
