/*
 * Holds an icon, a list and a text view of an upload screen in final fields. The values are copied
 * from constructor arguments that a subclass supplies after it looks up the views.
 */
package nortetor.app.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class UploadBaseBinding extends ViewDataBinding {

    @NonNull
    public final AppCompatImageView icon;

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final AppCompatTextView titleView;

    public UploadBaseBinding(View root, AppCompatImageView icon, RecyclerView recyclerView,
                                AppCompatTextView titleView) {

        // Zero local field ids, which matches the subclass onFieldChange() that never reports a change.
        super(null, root, 0);

        this.icon = icon;
        this.recyclerView = recyclerView;
        this.titleView = titleView;
    }
}
