/*
 * Concrete photo-cell binding that finds its four views with a single mapBindings pass and passes
 * them to PhotoItemBinding. The constructor then clears the container's marker tag, registers on
 * the root and schedules a rebind. executeBindings only resets the pending mark.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class PhotoItemBindingImpl extends PhotoItemBinding  {

    /**
     * Slot 0 is the root container, so the three image ids take slots 1 to 3.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.ivPhoto, 1);
        sViewsWithIds.put(nortetor.app.IdRes.ivShadow, 2);
        sViewsWithIds.put(nortetor.app.IdRes.ivSelection, 3);
    }

    public PhotoItemBindingImpl(@NonNull View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 4, null, sViewsWithIds));
    }

    // bindings holds the views found in the layout, by their binding index
    private PhotoItemBindingImpl(View view, Object[] bindings) {
        // Arguments are out of slot order to match the base constructor: selection is slot 3
        // (ivSelection) and shadow is slot 2 (ivShadow).
        super(view
                , (AppCompatImageView) bindings[1]
                , (AppCompatImageView) bindings[3]
                , (AppCompatImageView) bindings[2]
                , (ConstraintLayout) bindings[0]
        );
        // The container is the root view itself (slot 0), so this clears the root's marker tag.
        this.container.setTag(null);
        setRootTag(view);
        synchronized(this) {
            // Set to 1 so that hasPendingBindings reports true until the first executeBindings.
            dirtyFlags = 1L;
        }
        requestRebind();
    }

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
