package com.soltefen.mobile.permission;

import com.soltefen.mobile.scheduling.TaskExecutionException;
import com.soltefen.mobile.hook.ElementSupplier;
import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.lang.ref.WeakReference;

/**
 * A class that holds a weak reference to a Factory created object inherited by sub-classes.
 * @param <T> type of the held object
 */
public class WeakHolder<T> {
    public static final Logger LOG = LoggerFactory.getLogger(WeakHolder.class);

    public Factory<T> factory;
    public WeakReference<T> ref;

    public interface Factory<T> {
    }

    public WeakHolder() {
        // always fails with a NullPointerException
        throw null;
    }

    public WeakHolder(int i) {
    }

    /**
     * @return the held object; throws {@link IllegalStateException} if it could not be created.
     */
    public final T get() {
        // Once set, the referenced object is returned while it is still reachable; after it is
        // collected, it is created again below.
        if (ref != null) {
            T held = ref.get();
            if (held != null) {
                return held;
            }
        }
        // init
        T weakRef = null;
        try {
            // The factory must actually be an ElementSupplier, otherwise the cast throws
            // ClassCastException.
            weakRef = (T) ((ElementSupplier) factory).create();
        } catch (TaskExecutionException e) {
            // A creation failure is only logged; the null result then triggers the
            // IllegalStateException below.
            LOG.log('e', e.getMessage());
        }
        if(weakRef == null) {
            // The message names the generic superclass, which is meaningful only for subclasses
            // that bind T.
            throw new IllegalStateException("Could not retrieve " + getClass().getGenericSuperclass().toString() + " object");
        }
        ref = new WeakReference<>(weakRef);
        return weakRef;
    }
}
