package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

/**
 * Classes implementing this interface can be used to transform a decoded resource.
 *
 * @param <T> The type of resource to transform.
 */
public interface Transformation<T> extends Key {
    /**
     * Returns a transformed version of the given resource.
     *
     * @param context   A context.
     * @param resource  The resource to transform.
     * @param outWidth  The ideal width of the transformed resource.
     * @param outHeight The ideal height of the transformed resource.
     * @return A non-null transformed resource.
     */
    @NonNull
    Resource transform(@NonNull com.bumptech.glide.f context, @NonNull Resource resource, int outWidth, int outHeight);
}
