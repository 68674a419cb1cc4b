/*
 * Abstract holder for a photo preview with a submit area, keeping the full-size image view and the
 * submit frame in public final fields. A subclass locates both views, and the base class is given
 * no binding component and no observable fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

public abstract class PhotoViewSubmitBinding extends ViewDataBinding {

    public PhotoViewSubmitBinding(View view
            , FrameLayout submitLayout
            , AppCompatImageView photoView) {
        super(null, view, 0);
        this.submitLayout = submitLayout;
        this.photoView = photoView;
    }

    @NonNull
    public final FrameLayout submitLayout;
    @NonNull
    public final AppCompatImageView photoView;
}
