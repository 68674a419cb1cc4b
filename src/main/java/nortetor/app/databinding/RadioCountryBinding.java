/*
 * Binds the country row layout: the static table maps the name and radio ids to slots 2 and 1, and
 * mapBindings fills a three-slot array from the root. The private constructor casts the slots into
 * the base fields, tags the root and requests a rebind. executeBindings only clears the dirty
 * flags, since there are no expressions to evaluate.
 */
package nortetor.app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class RadioCountryBinding extends RadioCountryBaseBinding {

    public final static SparseIntArray viewIndexes = new SparseIntArray();

    // Layout view ids mapped to their slot in the bindings array
    static {
        int rc = nortetor.app.IdRes.contry_name;
        viewIndexes.put(rc, 2);

        int rbtn = nortetor.app.IdRes.radio_btn;
        viewIndexes.put(rbtn, 1);
    }

    public long dirtyFlags = -1;

    public RadioCountryBinding(@NonNull View root) {
        this(root, mapBindings(null, root, 3, null, viewIndexes));
    }

    private RadioCountryBinding(View root, Object[] bindings) {
        // Slot 0 is not in the id table; it is the root LinearLayout and becomes rootLayout, which
        // is why the next step can clear its tag through that field.
        super(root, (TextView) bindings[2],
                (LinearLayout) bindings[0],
                (ImageView) bindings[1]);

        this.rootLayout.setTag(null);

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
