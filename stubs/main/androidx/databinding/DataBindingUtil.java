// Stand-in for the data-binding runtime, written for this project (the runtime is not served):
// inflates a layout and asks the app's mapper for its binding.
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper sMapper = new nortetor.app.DataBinderMapperImpl();

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bindToAddedViews(content, 0, layoutId);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        final boolean useChildren = parent != null && attachToParent;
        final int startChildren = useChildren ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        return useChildren ? bindToAddedViews(parent, startChildren, layoutId) : bind(new View[] {view}, layoutId);
    }

    private static <T extends ViewDataBinding> T bindToAddedViews(ViewGroup parent, int startChildren, int layoutId) {
        View[] added = new View[parent.getChildCount() - startChildren];
        for (int i = 0; i < added.length; i++) {
            added[i] = parent.getChildAt(startChildren + i);
        }
        return bind(added, layoutId);
    }

    // One root view goes to getDataBinder(view); a layout that adds several (a <merge>) to the array form.
    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(View[] roots, int layoutId) {
        ViewDataBinding binding = roots.length == 1 ? sMapper.getDataBinder(null, roots[0], layoutId) : sMapper.getDataBinder(null, roots, layoutId);
        for (DataBinderMapper dependency : sMapper.collectDependencies()) {
            if (binding == null) {
                binding = roots.length == 1 ? dependency.getDataBinder(null, roots[0], layoutId) : dependency.getDataBinder(null, roots, layoutId);
            }
        }
        return (T) binding;
    }
}
