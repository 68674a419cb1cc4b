/*
 * Abstract holder for an avatar-choosing screen that keeps its submit area, photo grid and two
 * image views in public final fields for direct use by screen code. The base class gets no binding
 * component and no observable fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

public abstract class AvatarPhotosBinding extends ViewDataBinding {

    /**
     * Views are stored in parameter order, and avatar and photo share a type, so a subclass that
     * swaps them still compiles.
     */
    public AvatarPhotosBinding(View view
            , FrameLayout submitLayout
            , GridView gallery
            , AppCompatImageView avatar
            , AppCompatImageView photo) {
        super(null, view, 0);
        this.submitLayout = submitLayout;
        this.gallery = gallery;
        this.avatar = avatar;
        this.photo = photo;
    }

    @NonNull
    public final FrameLayout submitLayout;
    @NonNull
    public final GridView gallery;
    @NonNull
    public final AppCompatImageView avatar;
    @NonNull
    public final AppCompatImageView photo;
}
