/*
 * Concrete avatar-screen binding that resolves its views through one mapBindings pass over a
 * seven-slot array and hands four of them to AvatarPhotosBinding. The constructor then clears the
 * root's marker tag, ties the binding to the root view and schedules a rebind whose only effect is
 * to clear the pending mark.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class AvatarPhotosBindingImpl extends AvatarPhotosBinding  {

    /**
     * Slot 0 is the root, so ids take slots 1 to 6; tvChoosePhotoLbl and cnslPhoto, in slots 2 and
     * 3, reach no field.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.ibBack, 1);
        sViewsWithIds.put(nortetor.app.IdRes.tvChoosePhotoLbl, 2);
        sViewsWithIds.put(nortetor.app.IdRes.cnslPhoto, 3);
        sViewsWithIds.put(nortetor.app.IdRes.ivAvatar, 4);
        sViewsWithIds.put(nortetor.app.IdRes.gvPhotos, 5);
        sViewsWithIds.put(nortetor.app.IdRes.flSubmit, 6);
    }

    public AvatarPhotosBindingImpl(@NonNull View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 7, null, sViewsWithIds));
    }

    // bindings holds the views found in the layout, by their binding index
    private AvatarPhotosBindingImpl(View view, Object[] bindings) {
        // Traced through the table: submitLayout is slot 6 (flSubmit), gallery is slot 5
        // (gvPhotos), avatar is slot 1 (ibBack) and photo is slot 4 (ivAvatar).
        super(view
                , (FrameLayout) bindings[6]
                , (GridView) bindings[5]
                , (AppCompatImageView) bindings[1]
                , (AppCompatImageView) bindings[4]
        );
        ((ConstraintLayout) bindings[0]).setTag(null);
        // The root must be a ConstraintLayout, or the cast just above throws; registering the
        // binding on the root lets it be looked up again from that view.
        setRootTag(view);
        synchronized(this) {
            // Starting at 1 keeps hasPendingBindings true until executeBindings has run once.
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * The field initializer runs after the super call, so the constructor's 1 replaces this -1
     * before any rebind is requested.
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
