/*
 * Binds the dialog layout by having mapBindings fill a five-slot array from the inflated view
 * tree, then casting each slot to the type the base class expects. The static id table is filled
 * during class initialization, before any constructor can run. After construction the binding is
 * marked dirty and a rebind is requested, but executeBindings only clears the flags because the
 * layout has no expressions or variables.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

public final class ContentDialogBinding extends ContentDialogBaseBinding {

    /**
     * Slot 0 is not in this table, and the constructor reads it as the root RelativeLayout.
     */
    public final static SparseIntArray viewIndexes = new SparseIntArray();

    // Layout view ids mapped to their slot in the bindings array
    static {
        int closeIcon = nortetor.app.IdRes.ivClose;
        viewIndexes.put(closeIcon, 1);

        int contentText1 = nortetor.app.IdRes.tvContent1;
        viewIndexes.put(contentText1, 2);

        int contentText2 = nortetor.app.IdRes.tvContent2;
        viewIndexes.put(contentText2, 3);

        int rootFrame = nortetor.app.IdRes.flChangeLang;
        viewIndexes.put(rootFrame, 4);
    }

    public long dirtyFlags = -1;

    public ContentDialogBinding(@NonNull View root) {
        // Five slots hold the root at index 0 and the four ids below at indexes 1 to 4.
        this(root, mapBindings(null, root, 5, null, viewIndexes));
    }

    private ContentDialogBinding(View root, Object[] bindings) {
        // Slot order differs from parameter order: rootFrame comes from slot 4 (flChangeLang),
        // while the close icon and the two texts take slots 1 to 3.
        super(root, (FrameLayout) bindings[4],
                (AppCompatImageView) bindings[1],
                (AppCompatTextView) bindings[2],
                (AppCompatTextView) bindings[3]);

        ((RelativeLayout) bindings[0]).setTag(null);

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
