/*
 * Concrete preview binding that finds its views with a four-slot mapBindings pass and passes two
 * of them to PhotoViewSubmitBinding. The constructor clears the root's marker tag, registers on
 * the root and schedules a rebind, after which executeBindings only resets the pending mark.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class PhotoViewSubmitBindingImpl extends PhotoViewSubmitBinding  {

    /**
     * Slot 0 is the root; tvsubmit takes slot 3 but is not stored in any field.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.ivPhotoView, 1);
        sViewsWithIds.put(nortetor.app.IdRes.flSubmit, 2);
        sViewsWithIds.put(nortetor.app.IdRes.tvsubmit, 3);
    }

    public PhotoViewSubmitBindingImpl(@NonNull View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 4, null, sViewsWithIds));
    }

    // bindings holds the views found in the layout, by their binding index
    private PhotoViewSubmitBindingImpl(View view, Object[] bindings) {
        // Traced: submitLayout is slot 2 (flSubmit) and photoView is slot 1 (ivPhotoView), the
        // reverse of slot order.
        super(view
                , (FrameLayout) bindings[2]
                , (AppCompatImageView) bindings[1]
        );
        ((ConstraintLayout) bindings[0]).setTag(null);
        // The root must be a ConstraintLayout, or the cast on the previous line throws.
        setRootTag(view);
        synchronized(this) {
            // The value 1 keeps hasPendingBindings true until the first executeBindings runs.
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
