/*
 * Abstract holder for the photo-picker screen that keeps its root frame, photo grid, back button,
 * loader, three labels and the current ChoosePhotoViewModel in public fields. Subclasses locate
 * the views and implement setViewModel; the view model field is the state a subclass reads when it
 * handles clicks.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class PhotoPickerBinding extends ViewDataBinding {

    /**
     * The last three parameters are all AppCompatTextView, so chooseLabel, moreThanOneLabel and
     * upload depend on the caller keeping this order.
     */
    public PhotoPickerBinding(View view
            , FrameLayout root
            , GridView gallery
            , AppCompatImageView back
            , ProgressBar loader
            , AppCompatTextView chooseLabel
            , AppCompatTextView moreThanOneLabel
            , AppCompatTextView upload) {
        super(null, view, 0);
        this.root = root;
        this.gallery = gallery;
        this.back = back;
        this.loader = loader;
        this.chooseLabel = chooseLabel;
        this.moreThanOneLabel = moreThanOneLabel;
        this.upload = upload;
    }

    @NonNull
    public final FrameLayout root;
    @NonNull
    public final GridView gallery;
    @NonNull
    public final AppCompatImageView back;
    @NonNull
    public final ProgressBar loader;
    @NonNull
    public final AppCompatTextView chooseLabel;
    @NonNull
    public final AppCompatTextView moreThanOneLabel;
    @NonNull
    public final AppCompatTextView upload;

    /**
     * The base class never sets viewModel itself, so it stays null until an implementation of this
     * method stores a model.
     */
    public abstract void setViewModel(nortetor.app.viewmodel.photo.ChoosePhotoViewModel viewModel);

    /**
     * Null until setViewModel runs, and not final; a reader that copies it to a local sees one
     * consistent value across its null check and its use.
     */
    public nortetor.app.viewmodel.photo.ChoosePhotoViewModel viewModel;
}
