/*
 * Concrete gallery binding that fills GalleryBinding from one mapBindings pass over six slots,
 * then clears the root's marker tag, registers itself on the root and schedules a rebind.
 * executeBindings has no expressions to apply and only resets the pending mark, so the flag mainly
 * reports whether the first pass has run.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class GalleryBindingImpl extends GalleryBinding  {

    /**
     * Ids take slots 1 to 5 because slot 0 holds the root; every mapped id here reaches a field.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.ibBack, 1);
        sViewsWithIds.put(nortetor.app.IdRes.tvViewGallery, 2);
        sViewsWithIds.put(nortetor.app.IdRes.tvChoosePhotoLbl, 3);
        sViewsWithIds.put(nortetor.app.IdRes.pbLoader, 4);
        sViewsWithIds.put(nortetor.app.IdRes.gvGallery, 5);
    }

    public GalleryBindingImpl(@NonNull View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 6, null, sViewsWithIds));
    }

    // bindings holds the views found in the layout, by their binding index
    private GalleryBindingImpl(View view, Object[] bindings) {
        // Traced: gallery is slot 5 (gvGallery), back is slot 1 (ibBack), loader is slot 4
        // (pbLoader), chooseLabel is slot 3 (tvChoosePhotoLbl) and viewGallery is slot 2
        // (tvViewGallery).
        super(view
                , (GridView) bindings[5]
                , (AppCompatImageView) bindings[1]
                , (ProgressBar) bindings[4]
                , (AppCompatTextView) bindings[3]
                , (AppCompatTextView) bindings[2]
        );
        ((ConstraintLayout) bindings[0]).setTag(null);
        // The root must be a ConstraintLayout, or the cast before this line throws
        // ClassCastException.
        setRootTag(view);
        synchronized(this) {
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * The constructor replaces this -1 with 1 before it returns; after that, 0 means nothing is
     * pending.
     */
    public long dirtyFlags = -1L;

    @Override
    public final void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0L;
        }
    }
    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
