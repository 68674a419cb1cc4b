/*
 * Stores option values in a map keyed by Option, where two options match by key string alone, and
 * feeds every stored value into a disk cache digest.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

/**
 * A collection of typed {@link Option}s.
 *
 * @see Option
 */
public final class Options implements Key {
    public final CachedHashCodeArrayMap values = new CachedHashCodeArrayMap();

    @SuppressWarnings("unchecked")
    public final <T> T get(@NonNull final Option<T> option) {
        // An option stored with a null value returns null here, not its default. The default
        // appears only when the option was never stored.
        return values.containsKey(option)
                ? (T) values.getOrDefault(option, null) : option.defaultValue;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void updateDiskCacheKey(@NonNull final MessageDigest messageDigest) {
        // Walks the entries by position and passes each option's key bytes and value to that
        // option's updater. Options whose updater writes nothing leave the digest unchanged.
        for (int i = 0; i < values.c; i++) {
            final Option<Object> option = (Option<Object>) values.i(i);

            final Object value = values.m(i);

            // The key bytes are computed once and kept on the option.
            if (option.keyBytes == null) {
                option.keyBytes = option.key.getBytes(CHARSET);
            }
            option.b.update(option.keyBytes, value, messageDigest);
        }
    }

    @Override
    public final boolean equals(final Object o) {
        if (o instanceof Options) {
            final Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return values.hashCode();
    }

    @Override
    public final String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
