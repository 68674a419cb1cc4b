/*
 * Abstract holder for a web page screen, keeping the root layout, a content container, a loading
 * spinner and the WebView in public final fields. Subclasses pass in the located views, and the
 * base class has no binding component and no observable fields.
 */
package nortetor.app.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class WebViewBinding extends ViewDataBinding {

    /**
     * view goes to the base class as the layout root, while root is only stored, so nothing here
     * checks that the two are the same view.
     */
    public WebViewBinding(View view
            , ConstraintLayout root
            , LinearLayout content
            , ProgressBar loader
            , WebView web) {
        super(null, view, 0);
        this.root = root;
        this.content = content;
        this.loader = loader;
        this.web = web;
    }

    @NonNull
    public final ConstraintLayout root;
    @NonNull
    public final LinearLayout content;
    @NonNull
    public final ProgressBar loader;
    @NonNull
    public final WebView web;
}
