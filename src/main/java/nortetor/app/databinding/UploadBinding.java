/*
 * Binds the upload layout: the static table puts ibBack, tvPhotoLbl, rvUploadList and tvDone into
 * slots 1 to 4, and mapBindings fills a five-slot array from the root. The private constructor
 * casts slots 1, 3 and 4 into the base class's icon, list and title fields. It then clears the
 * root ConstraintLayout's tag, records the binding on the root and requests a rebind, whose
 * executeBindings only resets the dirty flags.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public final class UploadBinding extends UploadBaseBinding {

    public final static SparseIntArray viewIndexes = new SparseIntArray();

    // Layout view ids mapped to their slot in the bindings array
    static {
        viewIndexes.put(nortetor.app.IdRes.ibBack, 1);
        viewIndexes.put(nortetor.app.IdRes.tvPhotoLbl, 2);
        viewIndexes.put(nortetor.app.IdRes.rvUploadList, 3);
        viewIndexes.put(nortetor.app.IdRes.tvDone, 4);
    }

    public long dirtyFlags = -1;

    public UploadBinding(@NonNull View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 5, null, viewIndexes));
    }

    private UploadBinding(View root, Object[] bindings) {
        // titleView receives slot 4, the view with id tvDone, not the tvPhotoLbl view in slot 2.
        super(root, (AppCompatImageView) bindings[1],
                (RecyclerView) bindings[3],
                (AppCompatTextView) bindings[4]);

        ((ConstraintLayout) bindings[0]).setTag(null);

        setRootTag(root);

        synchronized(this) {
            dirtyFlags = 1L;
        }

        requestRebind();
    }



    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            return (dirtyFlags != 0);
        }
    }

    @Override
    public final void executeBindings() {

        synchronized(this) {
            this.dirtyFlags = 0;
        }

    }

    @Override
    public final boolean onFieldChange(int localFieldId, Object obj, int fieldId) {
        return false;
    }
}
