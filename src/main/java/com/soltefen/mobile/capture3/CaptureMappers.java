package com.soltefen.mobile.capture3;

import com.soltefen.mobile.utils.ThrowingFunction;

/**
 * Mappers over captured view snapshots.
 */
public final class CaptureMappers {

    /**
     * A sensitive view snapshot to the screen rect that is clipped from captures.
     */
    public static final ThrowingFunction TO_CLIP_RECT = new ThrowingFunction() {
        @Override
        public Object apply(Object o) {
            return ((ViewSnapshot) o).bounds;
        }
    };

    private CaptureMappers() {
    }
}
