/*
 * Abstract holder for a gallery screen that keeps its photo grid, back button, loading spinner and
 * two labels in public final fields. Subclasses find the views, and the base class gets no binding
 * component and zero observable fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class GalleryBinding extends ViewDataBinding {

    /**
     * Two AppCompatTextView parameters sit side by side, so a caller can swap chooseLabel and
     * viewGallery without a compile error.
     */
    public GalleryBinding(View view
            , GridView gallery, AppCompatImageView back, ProgressBar loader, AppCompatTextView chooseLabel, AppCompatTextView viewGallery) {
        super(null, view, 0);
        this.gallery = gallery;
        this.back = back;
        this.loader = loader;
        this.chooseLabel = chooseLabel;
        this.viewGallery = viewGallery;
    }

    @NonNull
    public final GridView gallery;
    @NonNull
    public final AppCompatImageView back;
    @NonNull
    public final ProgressBar loader;
    @NonNull
    public final AppCompatTextView chooseLabel;
    @NonNull
    public final AppCompatTextView viewGallery;
}
