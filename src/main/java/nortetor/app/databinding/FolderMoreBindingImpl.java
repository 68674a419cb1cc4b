/*
 * Concrete binding for the "more folders" cell that takes already-found views from its caller
 * rather than searching the layout. It forwards them unchanged to FolderMoreBinding, and its
 * executeBindings only resets the pending mark, since there are no binding expressions.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class FolderMoreBindingImpl extends FolderMoreBinding  {

    /**
     * Slot table of view ids, numbered 1 to 6; the constructor below receives views directly and
     * does not read it.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.ivPhoto, 1);
        sViewsWithIds.put(nortetor.app.IdRes.ivShadow, 2);
        sViewsWithIds.put(nortetor.app.IdRes.tvFolderName, 3);
        sViewsWithIds.put(nortetor.app.IdRes.tvPhotoCount, 4);
        sViewsWithIds.put(nortetor.app.IdRes.cnslMoreFolders, 5);
        sViewsWithIds.put(nortetor.app.IdRes.tvMoreLbl, 6);
    }

    /**
     * Unlike the other bindings here, no tag is cleared, setRootTag is not called and no rebind is
     * requested, so any such setup is up to the caller.
     */
    public FolderMoreBindingImpl(View view, ConstraintLayout container, AppCompatImageView photo, AppCompatImageView shadow, ConstraintLayout moreFolders, AppCompatTextView folderName, AppCompatTextView photoCount) {
        super(view, container, photo, shadow, moreFolders, folderName, photoCount);
    }

    /**
     * Defaults to 0, so hasPendingBindings answers false from the start; nothing in this class
     * sets it to a nonzero value.
     */
    public long dirtyFlags;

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
