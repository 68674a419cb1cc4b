package com.soltefen.mobile;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener of a popup: shows each touch to the handler, then to the popup's own listener.
 */
public final class PopupTouchInterceptor implements View.OnTouchListener {

    public final Interactions.Observer handler;
    public final View.OnTouchListener wrapped;

    public PopupTouchInterceptor(Interactions.Observer handler, View.OnTouchListener wrapped) {
        this.handler = handler;
        this.wrapped = wrapped;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            handler.onTouchEvent(event);
        } catch (Exception e) {
            WindowEventInterceptor.logger.logException('e', "Failed handling popup touch", e);
        }
        return wrapped != null && wrapped.onTouch(view, event);
    }
}
