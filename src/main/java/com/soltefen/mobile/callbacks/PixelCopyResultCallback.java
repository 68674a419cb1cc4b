package com.soltefen.mobile.callbacks;

/**
 * A single abstract method, so a lambda can implement it.
 */
public interface PixelCopyResultCallback<DATA> {
    /**
     * Receives the data, a success flag and the error, if any.
     *
     * @param data the data
     * @param success the success flag
     * @param error the error, if any
     */
    void onResult(DATA data, boolean success, Exception error);
}
