/*
 * Abstract holder for a photo-selection screen that keeps fifteen views and the current
 * ChoosePhotosFromViewModel in public fields. The views are three layouts, five image views, a
 * progress bar, a RecyclerView list and five text views. Subclasses supply the located views and
 * implement setViewModel. The base class watches no observable fields and gives the base
 * ViewDataBinding a null binding component.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class PhotoSelectBinding extends ViewDataBinding {

    /**
     * Views are stored by position, and several arguments share a type (five AppCompatImageView
     * and five AppCompatTextView). A caller that reorders two of the same type still compiles but
     * binds the wrong view. container is only stored and is not checked against the view passed to
     * the base class.
     */
    public PhotoSelectBinding(View view
            , ConstraintLayout container
            , ConstraintLayout albumLayout
            , ConstraintLayout cameraLayout
            , AppCompatImageView photo
            , AppCompatImageView shadow
            , AppCompatImageView selection
            , AppCompatImageView check
            , AppCompatImageView cancel
            , ProgressBar progress
            , RecyclerView list
            , AppCompatTextView title
            , AppCompatTextView count
            , AppCompatTextView label
            , AppCompatTextView hint
            , AppCompatTextView action) {
        super(null, view, 0);
        this.container = container;
        this.albumLayout = albumLayout;
        this.cameraLayout = cameraLayout;
        this.photo = photo;
        this.shadow = shadow;
        this.selection = selection;
        this.check = check;
        this.cancel = cancel;
        this.progress = progress;
        this.list = list;
        this.title = title;
        this.count = count;
        this.label = label;
        this.hint = hint;
        this.action = action;
    }

    @NonNull
    public final ConstraintLayout container;
    @NonNull
    public final ConstraintLayout albumLayout;
    @NonNull
    public final ConstraintLayout cameraLayout;
    @NonNull
    public final AppCompatImageView photo;
    @NonNull
    public final AppCompatImageView shadow;
    @NonNull
    public final AppCompatImageView selection;
    @NonNull
    public final AppCompatImageView check;
    @NonNull
    public final AppCompatImageView cancel;
    @NonNull
    public final ProgressBar progress;
    @NonNull
    public final RecyclerView list;
    @NonNull
    public final AppCompatTextView title;
    @NonNull
    public final AppCompatTextView count;
    @NonNull
    public final AppCompatTextView label;
    @NonNull
    public final AppCompatTextView hint;
    @NonNull
    public final AppCompatTextView action;

    /**
     * The base class never calls this, so viewModel stays null until an implementation stores a
     * model.
     */
    public abstract void setViewModel(nortetor.app.viewmodel.photo.ChoosePhotosFromViewModel viewModel);

    /**
     * Public and not final, so any caller can replace it; reading it once into a local keeps a
     * null check and the later use on the same value.
     */
    public nortetor.app.viewmodel.photo.ChoosePhotosFromViewModel viewModel;
}
