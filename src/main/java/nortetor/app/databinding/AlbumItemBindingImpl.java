/*
 * Concrete album-cell binding that finds its views in one pass and fills the AlbumItemBinding
 * fields. The public constructor runs mapBindings with the static id table. The private
 * constructor casts each resulting slot, clears the root's marker tag, registers the binding on
 * the root view and schedules a rebind. With no binding expressions in the layout, executeBindings
 * only clears the pending mark that hasPendingBindings reports.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class AlbumItemBindingImpl extends AlbumItemBinding  {

    /**
     * Keys are view ids and values are slots in the array mapBindings returns; slot 0 is the root,
     * so the table starts at 1.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.cnslAlbum, 1);
        sViewsWithIds.put(nortetor.app.IdRes.ivPhoto, 2);
        sViewsWithIds.put(nortetor.app.IdRes.ivShadow, 3);
        sViewsWithIds.put(nortetor.app.IdRes.tvFolderName, 4);
        sViewsWithIds.put(nortetor.app.IdRes.tvPhotoCount, 5);
        sViewsWithIds.put(nortetor.app.IdRes.cnslCamera, 6);
        sViewsWithIds.put(nortetor.app.IdRes.tvNewPic, 7);
        sViewsWithIds.put(nortetor.app.IdRes.camera_pic, 8);
    }

    public AlbumItemBindingImpl(@NonNull View view) {
        // Nine slots cover the root plus the eight ids above; tvNewPic and camera_pic land in
        // slots 7 and 8 but are passed to no field.
        this(view, ViewDataBinding.mapBindings(null, view, 9, null, sViewsWithIds));
    }

    // bindings holds the views found in the layout, by their binding index
    private AlbumItemBindingImpl(View view, Object[] bindings) {
        // Casts follow the base constructor's order, not slot order: for example, camera is slot 6
        // (from cnslCamera) and container is slot 0, the root.
        super(view
                , (ConstraintLayout) bindings[1]
                , (ConstraintLayout) bindings[6]
                , (AppCompatImageView) bindings[2]
                , (AppCompatImageView) bindings[3]
                , (ConstraintLayout) bindings[0]
                , (AppCompatTextView) bindings[4]
                , (AppCompatTextView) bindings[5]
        );
        // The root is also the container field; clearing its tag removes the marker the binding
        // library placed there during inflation.
        this.container.setTag(null);
        setRootTag(view);
        synchronized(this) {
            // A nonzero value set before requestRebind makes hasPendingBindings answer true until
            // the first executeBindings resets it.
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * This -1 initializer runs only after the base constructor returns, and the constructor body
     * then replaces it with 1; 0 means no work is pending.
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
        // No observable fields are registered, so a change notification never marks this binding
        // dirty.
        return false;
    }
}
