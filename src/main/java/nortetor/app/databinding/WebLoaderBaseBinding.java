/*
 * Holds a ProgressBar and a WebView from a web loading layout in final fields, set once from the
 * subclass's constructor arguments. The root goes to ViewDataBinding with no observed local
 * fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class WebLoaderBaseBinding extends ViewDataBinding {

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final WebView webView;

    public WebLoaderBaseBinding(View root, ProgressBar progressBar, WebView webView) {
        super(null, root, 0);
        this.progressBar = progressBar;
        this.webView = webView;
    }
}
