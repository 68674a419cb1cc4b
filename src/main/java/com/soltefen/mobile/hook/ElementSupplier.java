package com.soltefen.mobile.hook;

import com.soltefen.mobile.permission.WeakHolder;
import com.soltefen.mobile.scheduling.TaskExecutionException;

/**
 * Creates the object a {@link WeakHolder} holds.
 */
public interface ElementSupplier<T> extends WeakHolder.Factory<T> {
    T create() throws TaskExecutionException;
}
