package com.bumptech.glide.load;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

/**
 * A typed option identified by a string key, with a default value and an updater that writes the
 * option's value into a {@link MessageDigest}.
 *
 * @param <T> The type of data accepted by the option.
 * @see Options
 */
public final class Option<T> {
    /**
     * Shared updater that writes nothing, so options built with a() add nothing to the disk cache
     * key.
     */
    public static final b<Object> e = new b<Object>() {
        @Override
        public void update(
                @NonNull final byte[] keyBytes,
                @NonNull final Object value,
                @NonNull final MessageDigest messageDigest) {
            // Do nothing.
        }
    };

    public final T defaultValue;
    public final String key;
    /**
     * Filled lazily by Options.updateDiskCacheKey; volatile so other threads see the cached bytes
     * once set.
     */
    public volatile byte[] keyBytes;
    public final b<T> b;

    /**
     * @param key          Must not be null or empty.
     * @param defaultValue May be null.
     * @param encoder      Writes the option's value into a digest.
     */
    public Option(@NonNull final String key, final T defaultValue,
                  @NonNull final b<T> encoder) {
        // TextUtils.isEmpty is true for both null and an empty key, so both are rejected.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Must not be null or empty");
        }
        this.key = key;
        this.defaultValue = defaultValue;
        this.b = encoder;
    }

    /**
     * Returns a new option with the given default value whose updater writes nothing.
     *
     * @param key The string id for the option.
     * @param <T> The type of data that the option will potentially be passed.
     */
    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> Option<T> a(@NonNull final T emptyValue, @NonNull final String key) {
        // The argument order is default value first, key second, the reverse of the constructor.
        // The cast holds for any T because e ignores its arguments.
        return new Option<>(key, emptyValue, (b<T>) e);
    }

    @Override
    public final boolean equals(final Object o) {
        // Only the key counts: options sharing a key are equal whatever their default or updater,
        // so they share one entry in Options.
        if (o instanceof Option) {
            final Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }

    @Override
    public final String toString() {
        return "Option{" + "key='" + key + '\'' + '}';
    }

    /**
     * Writes an option's value into a {@link MessageDigest}.
     *
     * @param <T> The type of the option's value.
     */
    public interface b<T> {
        /**
         * @param keyBytes      The option's key as bytes.
         * @param value         The option's value.
         * @param messageDigest The digest to write to.
         */
        void update(@NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
    }
}
