/*
 * Abstract holder for one photo grid cell, keeping the image, a selection marker, a shadow overlay
 * and the cell's container in public final fields. Subclasses locate the views, and the base class
 * watches no observable fields.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class PhotoItemBinding extends ViewDataBinding {

    /**
     * Three image views share a type here, so argument order is the only thing keeping photo,
     * selection and shadow apart.
     */
    public PhotoItemBinding(View view
            , AppCompatImageView photo
            , AppCompatImageView selection
            , AppCompatImageView shadow, ConstraintLayout container) {
        super(null, view, 0);
        this.photo = photo;
        this.selection = selection;
        this.shadow = shadow;
        this.container = container;
    }

    @NonNull
    public final AppCompatImageView photo;
    @NonNull
    public final AppCompatImageView selection;
    @NonNull
    public final AppCompatImageView shadow;
    @NonNull
    public final ConstraintLayout container;
}
