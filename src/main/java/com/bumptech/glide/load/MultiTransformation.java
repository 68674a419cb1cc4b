/*
 * Applies a fixed, non-empty chain of transformations, feeding each one the output of the one
 * before, and writes their cache keys into the digest in the same order. Equality and hash code
 * follow the list, so the same transformations in a different order count as a different instance.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

/**
 * A transformation that applies a series of {@link Transformation}s to a resource in order.
 *
 * @param <T> The type of resource that can be transformed.
 */
public final class MultiTransformation<T> implements Transformation<T> {
    public final List<Transformation<T>> transformations;

    /**
     * @param transformations A series of transformations to apply to a resource in order.
     */
    @SafeVarargs
    public MultiTransformation(@NonNull final Transformation<T>... transformations) {
        // An empty chain is rejected, so transform always runs at least one transformation and
        // returns that output.
        if (transformations.length == 0) {
            throw new IllegalArgumentException("MultiTransformation must contain at least one Transformation");
        }
        this.transformations = Arrays.asList(transformations);
    }

    @NonNull
    @Override
    public final Resource transform(
            @NonNull com.bumptech.glide.f context,
            @NonNull final Resource resource,
            final int outWidth,
            final int outHeight) {
        Resource previous = resource;
        for (final Transformation<T> transformation : transformations) {
            final Resource transformed = transformation.transform(context, previous, outWidth, outHeight);

            // d() is called on an intermediate result only when it is neither the caller's input
            // nor the value just returned. For input R, where A gives R1, B gives R2 and C returns
            // R2 unchanged, only R1 gets d().
            if (previous != null && !previous.equals(resource) && !previous.equals(transformed)) {
                previous.d();
            }

            previous = transformed;
        }

        return previous;
    }

    @Override
    public final void updateDiskCacheKey(@NonNull final MessageDigest messageDigest) {
        // Order matters here, because the same transformations in another order produce another
        // digest.
        for (final Transformation<T> transformation : transformations) {
            transformation.updateDiskCacheKey(messageDigest);
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (o instanceof MultiTransformation) {
            final MultiTransformation<?> other = (MultiTransformation<?>) o;
            return transformations.equals(other.transformations);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return transformations.hashCode();
    }
}
