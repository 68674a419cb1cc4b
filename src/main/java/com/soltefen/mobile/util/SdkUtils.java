package com.soltefen.mobile.util;

import android.content.Context;

import com.soltefen.mobile.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.lang.ref.Reference;

/**
 * The Soltefen SDK's own helpers (screen names, enum lookup, capture buffers, the application
 * context holder), written from the SDK's callers.
 */
public final class SdkUtils {

    /** the application context, set when the SDK starts */
    public static volatile Reference<Context> appContext;

    /** the screen name of an activity or fragment: its class's simple name */
    public static String screenName(Object screen) {
        return screen == null ? null : screen.getClass().getSimpleName();
    }

    /** a normalised screen name */
    public static String normalizedScreenName(String name) {
        return name == null ? null : name.trim();
    }

    /** the enum constant of that name, or null when unknown */
    public static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** how many frames of the current thread's stack belong to that class */
    public static int stackFrameCount(String className) {
        int count = 0;
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().equals(className)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies the bytes into the capture buffer up to limit bytes in all.
     *
     * @return true when the buffer is full and bytes were left out
     */
    public static boolean copyUpToLimit(byte[] bytes, int off, int len, int limit, ByteArrayOutputStream buffer, Logger logger) {
        int room = limit - buffer.size();
        if (len <= room) {
            buffer.write(bytes, off, len);
            return false;
        }
        if (room > 0) {
            buffer.write(bytes, off, room);
        }
        logger.log('d', "capture limit of %d bytes reached", limit);
        return true;
    }

    /** the captured bytes */
    public static byte[] capturedBytes(ByteArrayOutputStream buffer, boolean truncated) {
        return buffer == null ? null : buffer.toByteArray();
    }
}
