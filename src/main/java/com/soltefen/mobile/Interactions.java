package com.soltefen.mobile;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.hook.HookTarget;

/**
 * Turns the touches of one hooked window into the gestures the recorder reports.
 */
public final class Interactions {

    private Interactions() {
    }

    /**
     * Follows one touch sequence (down to up) and reports it as a tap, long press, swipe or zoom.
     */
    public static final class Observer {

        /**
         * Receives the recognised gestures. Taps and long presses carry the touch point; swipes and
         * zooms carry the start points (origin) and the end points (info), one per finger.
         */
        public interface ObserverCallback {
            void onTouch(GestureDetails.GestureCoordinates info, ActionType actionType, View view);

            void onTouchDetail(GestureSample origin, GestureDetails.GestureCoordinates info, ActionType actionType, View view);
        }

        public final ObserverCallback callback;
        public final HookTarget target;
        public final int touchSlop;
        public final long longPressTimeout;
        public final Point[] start = new Point[2];
        public final Point[] end = new Point[2];
        public long downTime;
        public int pointers;
        public boolean moved;

        public Observer(ObserverCallback callback, Context context, HookTarget target) {
            this.callback = callback;
            this.target = target;
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            longPressTimeout = ViewConfiguration.getLongPressTimeout();
        }

        /**
         * Screen position of the pointer at the index.
         */
        public static Point pointOf(MotionEvent event, int index) {
            float offsetX = event.getRawX() - event.getX();
            float offsetY = event.getRawY() - event.getY();
            return new Point(Math.round(event.getX(index) + offsetX), Math.round(event.getY(index) + offsetY));
        }

        public static double distance(Point a, Point b) {
            return Math.hypot(a.x - b.x, a.y - b.y);
        }

        /**
         * Never consumes the event; the window still gets it.
         */
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = event.getEventTime();
                    pointers = 1;
                    moved = false;
                    start[0] = pointOf(event, 0);
                    end[0] = start[0];
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // only the first two fingers make a zoom
                    if (pointers == 1 && event.getPointerCount() == 2) {
                        pointers = 2;
                        start[0] = pointOf(event, 0);
                        start[1] = pointOf(event, 1);
                        end[0] = start[0];
                        end[1] = start[1];
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // after a finger of a zoom lifts, its end points stay as they were
                    if (pointers == 0 || event.getPointerCount() < pointers) {
                        break;
                    }
                    for (int i = 0; i < pointers; i++) {
                        end[i] = pointOf(event, i);
                        if (distance(start[i], end[i]) > touchSlop) {
                            moved = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (pointers == 1) {
                        end[0] = pointOf(event, 0);
                        if (distance(start[0], end[0]) > touchSlop) {
                            moved = true;
                        }
                    }
                    report(event.getEventTime() - downTime);
                    pointers = 0;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pointers = 0;
                    break;
                default:
                    break;
            }
            return false;
        }

        public void report(long duration) {
            View view = target != null ? target.getView() : null;
            if (pointers == 2) {
                ActionType zoom = distance(end[0], end[1]) >= distance(start[0], start[1]) ? ActionType.ZoomIn : ActionType.ZoomOut;
                callback.onTouchDetail(new GestureDetails.GestureCoordinates(start[0], start[1]),
                        new GestureDetails.GestureCoordinates(end[0], end[1]), zoom, view);
            } else if (pointers == 1 && moved) {
                callback.onTouchDetail(new GestureDetails.GestureCoordinates(start[0]),
                        new GestureDetails.GestureCoordinates(end[0]), ActionType.Swipe, view);
            } else if (pointers == 1) {
                callback.onTouch(new GestureDetails.GestureCoordinates(start[0]),
                        duration >= longPressTimeout ? ActionType.LongPress : ActionType.Tap, view);
            }
        }
    }
}
