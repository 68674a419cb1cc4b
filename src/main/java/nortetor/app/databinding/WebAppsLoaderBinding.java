/*
 * Binds a web screen layout that has extra loader views: five ids map to slots 1 to 5 of a
 * six-slot array, and slot 0 is the root ConstraintLayout. The private constructor passes slots 5,
 * 3, 2 and 1 to the WebViewBinding constructor. Like its siblings, it clears the root's tag,
 * stores itself on the root, marks itself dirty and requests a rebind, and executeBindings only
 * zeroes the flags.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public final class WebAppsLoaderBinding extends WebViewBinding  {

    public final static SparseIntArray viewIndexes = new SparseIntArray();

    // Layout view ids mapped to their slot in the bindings array
    static {
        int idr = nortetor.app.IdRes.wvWebApps;
        viewIndexes.put(idr, 1);

        int pbloader = nortetor.app.IdRes.pbLoader;
        viewIndexes.put(pbloader, 2);

        int llRegLoader = nortetor.app.IdRes.llRegLoader;
        viewIndexes.put(llRegLoader, 3);

        int animationView = nortetor.app.IdRes.animationView;
        viewIndexes.put(animationView, 4);

        int cnslAddPhotoLoader = nortetor.app.IdRes.cnslAddPhotoLoader;
        viewIndexes.put(cnslAddPhotoLoader, 5);
    }

    public long dirtyFlags = -1;

    public WebAppsLoaderBinding(@NonNull View root) {
        // Six slots hold the root at index 0 and the five ids above at indexes 1 to 5.
        this(root, ViewDataBinding.mapBindings(null, root, 6, null, viewIndexes));
    }

    private WebAppsLoaderBinding(View root, Object[] bindings) {
        // Two slots hold a ConstraintLayout, 0 and 5. Only slot 5 (cnslAddPhotoLoader) goes to the
        // super constructor, while slot 0 is used here only to clear its tag.
        super(root, (ConstraintLayout) bindings[5],
                (LinearLayout) bindings[3],
                (ProgressBar) bindings[2],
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
