/*
 * Concrete upload-row binding that resolves its views in a five-slot mapBindings pass and passes
 * four of them to UploadProgressBinding. The constructor then clears the root's marker tag,
 * registers on the root and schedules a rebind. executeBindings only resets the pending mark
 * because the layout has no expressions.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class UploadProgressBindingImpl extends UploadProgressBinding  {

    /**
     * Slot 0 is the root, so the four ids take slots 1 to 4 and each one reaches a field.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.ivPhoto, 1);
        sViewsWithIds.put(nortetor.app.IdRes.pbHorizontalLoader, 2);
        sViewsWithIds.put(nortetor.app.IdRes.tvPhotoPath, 3);
        sViewsWithIds.put(nortetor.app.IdRes.ivCancelUpload, 4);
    }

    public UploadProgressBindingImpl(@NonNull View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 5, null, sViewsWithIds));
    }

    // bindings holds the views found in the layout, by their binding index
    private UploadProgressBindingImpl(View view, Object[] bindings) {
        // Traced: photo is slot 1 (ivPhoto), cancelUpload is slot 4 (ivCancelUpload), progress is
        // slot 2 (pbHorizontalLoader) and photoPath is slot 3 (tvPhotoPath).
        super(view
                , (AppCompatImageView) bindings[1]
                , (AppCompatImageView) bindings[4]
                , (ProgressBar) bindings[2]
                , (AppCompatTextView) bindings[3]
        );
        ((ConstraintLayout) bindings[0]).setTag(null);
        // The root must be a ConstraintLayout, or the preceding cast throws ClassCastException.
        setRootTag(view);
        synchronized(this) {
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * The constructor replaces this with 1 after the base constructor returns; 0 means nothing is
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
