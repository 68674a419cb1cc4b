/*
 * Holds the title text, progress bar and retry text of an error screen in final fields supplied by
 * a subclass. The root goes to ViewDataBinding with no observed local fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class RetryBaseBinding extends ViewDataBinding {

    @NonNull
    public final TextView titleView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final TextView retryText;

    public RetryBaseBinding(View root, TextView titleView, ProgressBar progressBar, TextView retryText) {
        super(null, root, 0);
        this.titleView = titleView;
        this.progressBar = progressBar;
        this.retryText = retryText;
    }
}
