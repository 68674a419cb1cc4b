/*
 * Holds the four views of a dialog layout in final fields, so callers reach them without
 * findViewById. A concrete subclass looks up the views and passes them in. The root goes to
 * ViewDataBinding with no binding component and zero observed local fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class ContentDialogBaseBinding extends ViewDataBinding {

    @NonNull
    public final FrameLayout rootFrame;

    @NonNull
    public final AppCompatImageView closeIcon;

    @NonNull
    public final AppCompatTextView contentText1;
    @NonNull
    public final AppCompatTextView contentText2;

    public ContentDialogBaseBinding(View root,
                                       FrameLayout rootFrame,
                                       AppCompatImageView closeIcon,
                                       AppCompatTextView contentText1,
                                       AppCompatTextView contentText2) {
        super(null, root, 0);

        this.rootFrame = rootFrame;
        this.closeIcon = closeIcon;
        this.contentText1 = contentText1;
        this.contentText2 = contentText2;
    }
}
