package com.soltefen.mobile.util;

/**
 * The buffer a masking renderer keeps; nothing reads it yet.
 */
public final class RenderBuffer {
}
