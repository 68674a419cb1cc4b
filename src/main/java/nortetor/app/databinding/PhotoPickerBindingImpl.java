/*
 * Concrete photo-picker binding that fills PhotoPickerBinding from an eight-slot mapBindings pass
 * and routes taps on the root frame to the view model's activity. The constructor creates a
 * ClickCallback for source id 1 and marks the first pass pending, and executeBindings then
 * attaches that callback as the root frame's click listener. setViewModel only stores the model
 * and flags a change, because onClick reads the current model at tap time rather than at bind
 * time.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class PhotoPickerBindingImpl extends PhotoPickerBinding implements nortetor.app.generated.callback.ClickCallback.ClickCallbackListener {

    /**
     * Ids start at 2 because slot 0 is the outer ConstraintLayout and slot 1, the root frame, is
     * found by its binding tag rather than through this table.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(nortetor.app.IdRes.ibBack, 2);
        sViewsWithIds.put(nortetor.app.IdRes.tvChoosePhotoLbl, 3);
        sViewsWithIds.put(nortetor.app.IdRes.tvMoreThanOneLbl, 4);
        sViewsWithIds.put(nortetor.app.IdRes.pbLoader, 5);
        sViewsWithIds.put(nortetor.app.IdRes.gvPhotos, 6);
        sViewsWithIds.put(nortetor.app.IdRes.tv_upload, 7);
    }

    public PhotoPickerBindingImpl(@NonNull View view) {
        this(view, ViewDataBinding.mapBindings(null, view, 8, null, sViewsWithIds));
    }

    // bindings holds the views found in the layout, by their binding index
    private PhotoPickerBindingImpl(View view, Object[] bindings) {
        // Traced: root is slot 1, gallery is slot 6 (gvPhotos), back is slot 2 (ibBack), loader is
        // slot 5 (pbLoader), and the three labels are slots 3, 4 and 7.
        super(view
                , (FrameLayout) bindings[1]
                , (GridView) bindings[6]
                , (AppCompatImageView) bindings[2]
                , (ProgressBar) bindings[5]
                , (AppCompatTextView) bindings[3]
                , (AppCompatTextView) bindings[4]
                , (AppCompatTextView) bindings[7]
        );
        // Both the root frame and the outer layout carry binding marker tags, so both are cleared.
        this.root.setTag(null);
        ((ConstraintLayout) bindings[0]).setTag(null);
        setRootTag(view);
        // This must be created before requestRebind below, because executeBindings hands this
        // callback to setOnClickListener; a null here would leave the frame without a listener.
        this.mCallback1 = new nortetor.app.generated.callback.ClickCallback(this, 1);
        synchronized(this) {
            // The value 2 sets only the listener bit, so the first executeBindings attaches the
            // click handler; setViewModel later adds bit 1.
            dirtyFlags = 2L;
        }
        requestRebind();
    }

    public long dirtyFlags = -1L;

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // Copying and clearing under the lock means a flag that setViewModel sets during this
            // pass stays in the field for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0L;
        }
        // Bit 2 marks the initial binding pass, which attaches the click listener
        if ((dirtyFlags & 0x2L) != 0) {
            // Only the first pass attaches the listener; a later pass triggered by setViewModel
            // carries bit 1 only and leaves the listener as it is.
            this.root.setOnClickListener(this.mCallback1);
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

    @Override
    public final void setViewModel(nortetor.app.viewmodel.photo.ChoosePhotoViewModel ViewModel) {
        this.viewModel = ViewModel;
        synchronized(this) {
            // Bit 1 has no branch in executeBindings, so the resulting rebind only clears the
            // mark; the new model takes effect because onClick reads the field.
            dirtyFlags |= 0x1L;
        }
        notifyChange();
        requestRebind();
    }

    @Override
    public final void onClick(int sourceId) {
        // Copied to a local so that a concurrent setViewModel cannot swap the model between the
        // null check and the call.
        nortetor.app.viewmodel.photo.ChoosePhotoViewModel viewModel = this.viewModel;
        // With no model set, a tap is ignored rather than failing.
        if (viewModel != null) {
            // sourceId is not checked, because this binding creates only one callback, with id 1.
            viewModel.getActivity().onUploadClick();
        }
    }

    public final nortetor.app.generated.callback.ClickCallback mCallback1;
}
