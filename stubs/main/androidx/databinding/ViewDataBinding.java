// Stand-in for the data-binding runtime, written for this project (the runtime is not served):
// the base of the app's bindings. It finds the layout's views, keeps the binding on its root view,
// watches the observables a binding registers and runs the binding's pending work on the main
// thread.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {
    private final View mRoot;
    private final Observable[] mLocalFieldObservables;
    private final Observable.OnPropertyChangedCallback[] mLocalFieldCallbacks;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRebindRunnable = this::executePendingBindings;
    private boolean mPendingRebind;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
        mLocalFieldObservables = new Observable[localFieldCount];
        mLocalFieldCallbacks = new Observable.OnPropertyChangedCallback[localFieldCount];
    }

    public View getRoot() {
        return mRoot;
    }

    /**
     * Returns the layout's views by binding index: a view tagged "binding_N" (or the root's
     * "layout/name_N") at N, a view whose id is in viewsWithIds at that index. No layout of this
     * app includes another, so includes is not read.
     */
    public static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            Object includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        collectViews(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void collectViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        final Object tag = view.getTag();
        int index = -1;
        if (tag instanceof String && (((String) tag).startsWith("binding_") || ((String) tag).startsWith("layout/"))) {
            index = Integer.parseInt(((String) tag).substring(((String) tag).lastIndexOf('_') + 1));
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    /** Keeps this binding on the view, under a key that leaves the view's own tag free. */
    protected void setRootTag(View view) {
        view.setTag(androidx.databinding.library.R.id.dataBinding, this);
    }

    /** Runs the pending bindings on the main thread, once however often it is asked before. */
    public void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        mMainHandler.post(mRebindRunnable);
    }

    public void executePendingBindings() {
        synchronized (this) {
            mPendingRebind = false;
        }
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    protected abstract void executeBindings();

    public abstract boolean hasPendingBindings();

    /** Returns true when the change to the observable of localFieldId needs a rebind. */
    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    /**
     * Watches observable under localFieldId in place of what was there: its changes go to
     * onFieldChange, and a rebind follows when that returns true. Returns false when nothing new
     * is watched.
     */
    protected boolean updateRegistration(final int localFieldId, Observable observable) {
        final Observable old = mLocalFieldObservables[localFieldId];
        if (old == observable) {
            return false;
        }
        if (old != null) {
            old.removeOnPropertyChangedCallback(mLocalFieldCallbacks[localFieldId]);
        }
        mLocalFieldObservables[localFieldId] = observable;
        if (observable == null) {
            return false;
        }
        if (mLocalFieldCallbacks[localFieldId] == null) {
            mLocalFieldCallbacks[localFieldId] = new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable sender, int fieldId) {
                    if (onFieldChange(localFieldId, sender, fieldId)) {
                        requestRebind();
                    }
                }
            };
        }
        observable.addOnPropertyChangedCallback(mLocalFieldCallbacks[localFieldId]);
        return true;
    }
}
