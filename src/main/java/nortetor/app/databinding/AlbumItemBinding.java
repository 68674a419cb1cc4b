/*
 * Abstract view holder for an album cell that exposes the cell's views as public final fields, so
 * adapters can reach them directly instead of searching the view tree. A subclass locates the
 * views and passes them in. The base ViewDataBinding receives a null binding component and a count
 * of zero observable fields, so nothing stored here is watched for changes.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class AlbumItemBinding extends ViewDataBinding {

    /**
     * Arguments are stored by position, so a subclass must pass views in exactly this order. Three
     * arguments share the ConstraintLayout type and two share AppCompatImageView, so a swap still
     * compiles but points a field at the wrong view.
     */
    public AlbumItemBinding(View view
            , ConstraintLayout album
            , ConstraintLayout camera
            , AppCompatImageView photo
            , AppCompatImageView shadow, ConstraintLayout container
            , AppCompatTextView folderName
            , AppCompatTextView photoCount) {
        super(null, view, 0);
        this.album = album;
        this.camera = camera;
        this.photo = photo;
        this.shadow = shadow;
        this.container = container;
        this.folderName = folderName;
        this.photoCount = photoCount;
    }

    @NonNull
    public final ConstraintLayout album;
    @NonNull
    public final ConstraintLayout camera;
    @NonNull
    public final AppCompatImageView photo;
    @NonNull
    public final AppCompatImageView shadow;
    @NonNull
    public final ConstraintLayout container;
    @NonNull
    public final AppCompatTextView folderName;
    @NonNull
    public final AppCompatTextView photoCount;
}
