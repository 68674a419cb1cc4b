package com.soltefen.mobile;

import android.graphics.Point;

import java.util.Arrays;

/**
 * Gesture samples made of screen coordinates.
 */
public final class GestureDetails {

    private GestureDetails() {
    }

    /**
     * The points of one gesture in order; the start is the first point and the end the last.
     */
    public static final class GestureCoordinates implements GestureSample {
        public final Point[] points;
        public final int count;
        public final float startX;
        public final float startY;
        public final float endX;
        public final float endY;

        public GestureCoordinates(Point... points) {
            this.points = points;
            this.count = points.length;
            Point first = points[0];
            Point last = points[points.length - 1];
            startX = first.x;
            startY = first.y;
            endX = last.x;
            endY = last.y;
        }

        @Override
        public String toString() {
            return "GestureCoordinates" + Arrays.toString(points);
        }
    }
}
