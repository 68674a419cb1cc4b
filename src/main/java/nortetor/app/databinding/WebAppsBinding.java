/*
 * Binds a layout holding a WebView and a ProgressBar to the fields of WebLoaderBaseBinding. The
 * ids wvWebApps and pbLoader go to slots 1 and 2 of a three-slot array, and slot 0 is the root
 * ConstraintLayout. The constructor clears that root's tag, records the binding on the root and
 * marks it dirty before requesting a rebind. executeBindings has no expressions to run and only
 * resets the flags.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class WebAppsBinding extends WebLoaderBaseBinding {

    public final static SparseIntArray viewIndexes = new SparseIntArray();

    // Layout view ids mapped to their slot in the bindings array
    static {
        int idr = nortetor.app.IdRes.wvWebApps;
        viewIndexes.put(idr, 1);

        int pbloader = nortetor.app.IdRes.pbLoader;
        viewIndexes.put(pbloader, 2);
    }

    public long dirtyFlags = -1;

    public WebAppsBinding(@NonNull View root) {
        this(root, ViewDataBinding.mapBindings(null, root, 3, null, viewIndexes));
    }

    private WebAppsBinding(View root, Object[] bindings) {
        // The base constructor takes the progress bar first, so slot 2 is passed before slot 1.
        super(root, (ProgressBar) bindings[2],
                (WebView) bindings[1]);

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
