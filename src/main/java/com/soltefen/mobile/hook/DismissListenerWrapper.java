/*
 * Wraps a popup's dismiss listener so a lifecycle callback learns of the dismissal, and then the
 * popup's earlier listener, if there was one, still runs. The popup is held weakly.
 */
package com.soltefen.mobile.hook;

import android.widget.PopupWindow;

import com.soltefen.mobile.masking.LifecycleListener;

import java.lang.ref.WeakReference;

public final class DismissListenerWrapper implements PopupWindow.OnDismissListener {
    public final PopupWindow.OnDismissListener delegate;
    public final LifecycleListener dismissCallback;
    public final WeakReference<PopupWindow> windowRef;

    public DismissListenerWrapper(PopupWindow window,
                                  PopupWindow.OnDismissListener delegate,
                                  LifecycleListener dismissCallback) {
        this.delegate = delegate;
        this.dismissCallback = dismissCallback;
        // Weak, so the wrapper does not keep the popup alive; onDetach may get null after
        // collection.
        windowRef = new WeakReference<>(window);
    }

    @Override
    public void onDismiss() {
        final Object window = this.windowRef.get();
        // The callback runs before the delegate and gets null if the popup was already collected.
        this.dismissCallback.onDetach(window);
        // The delegate is null when the popup had no dismiss listener before it was wrapped.
        if(null != delegate){
            delegate.onDismiss();
        }
    }
}
