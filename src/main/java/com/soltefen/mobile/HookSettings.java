package com.soltefen.mobile;

import android.content.Context;

import com.soltefen.mobile.hook.HookTarget;

/**
 * Makes the touch handler of each hooked window, all reporting to one callback.
 */
public final class HookSettings {

    public final Interactions.Observer.ObserverCallback callback;

    public HookSettings(Interactions.Observer.ObserverCallback callback) {
        this.callback = callback;
    }

    public Interactions.Observer createEventHandler(Context context, HookTarget target) {
        return new Interactions.Observer(callback, context, target);
    }
}
