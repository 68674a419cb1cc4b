/*
 * Binds the retry layout by mapping four ids into slots 1 to 4 of a five-slot array. The
 * constructor casts slots 3, 2 and 4 into the title, progress bar and retry fields, and slot 0 to
 * the root ConstraintLayout. Construction clears the root's tag, stores this binding on the root,
 * marks itself dirty and requests a rebind. executeBindings then just resets the flags to zero.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class RetryBinding extends RetryBaseBinding {

    public final static SparseIntArray viewIndexes = new SparseIntArray();

    // Layout view ids mapped to their slot in the bindings array
    static {
        int animationView = nortetor.app.IdRes.animationView;
        viewIndexes.put(animationView, 1);

        int pbloader = nortetor.app.IdRes.pbLoader;
        viewIndexes.put(pbloader, 2);

        int tvTitle = nortetor.app.IdRes.network_err;
        viewIndexes.put(tvTitle, 3);

        int retryBtn = nortetor.app.IdRes.retryBtn;
        viewIndexes.put(retryBtn, 4);
    }

    public long dirtyFlags = -1;

    public RetryBinding(@NonNull View root) {
        // The size 5 must be at least one more than the highest slot in viewIndexes, which is 4
        // here.
        this(root, ViewDataBinding.mapBindings(null, root, 5, null, viewIndexes));
    }

    private RetryBinding(View root, Object[] bindings) {
        super(root, (TextView) bindings[3],
                (ProgressBar) bindings[2],
                (TextView) bindings[4]);

        ((ConstraintLayout) bindings[0]).setTag(null);

        // setRootTag stores this binding on the root view, where DataBindingUtil.getBinding looks
        // it up.
        setRootTag(root);

        synchronized(this) {
            // Uses bit 2, not 1 as the siblings do. Any nonzero value still reads as dirty in
            // hasPendingBindings().
            dirtyFlags = 2L;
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
