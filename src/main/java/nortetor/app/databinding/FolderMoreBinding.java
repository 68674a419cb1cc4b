/*
 * Abstract holder for a "more folders" grid cell that keeps the cell's root, thumbnail, shadow
 * overlay, nested layout and two text views in public final fields. A subclass supplies the views,
 * and the base class is given no binding component and no observable fields.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class FolderMoreBinding extends ViewDataBinding {

    /**
     * view goes to the base class as the layout root, while root is only stored, so nothing here
     * checks that the two are the same view.
     */
    public FolderMoreBinding(View view
            , ConstraintLayout root
            , AppCompatImageView photo
            , AppCompatImageView shadow
            , ConstraintLayout moreFolders
            , AppCompatTextView folderName
            , AppCompatTextView photoCount) {
        super(null, view, 0);
        this.root = root;
        this.photo = photo;
        this.shadow = shadow;
        this.moreFolders = moreFolders;
        this.folderName = folderName;
        this.photoCount = photoCount;
    }

    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final AppCompatImageView photo;
    @NonNull
    public final AppCompatImageView shadow;
    @NonNull
    public final ConstraintLayout moreFolders;
    @NonNull
    public final AppCompatTextView folderName;
    @NonNull
    public final AppCompatTextView photoCount;
}
