package androidx.activity

import android.window.BackEvent

/**
 * Back gesture event holding the touch position, the progress and the swipe edge read from a
 * platform [BackEvent].
 */
class BackEventCompat(backEvent: BackEvent) {
    @JvmField
    val touchX: Float

    @JvmField
    val touchY: Float

    @JvmField
    val progress: Float

    @JvmField
    val swipeEdge: Int

    init {
        // Each reader call pulls one field from the same platform event. The fields are read once
        // here and never reassigned, so later changes to the event are not reflected.
        val reader = a.a
        val x = reader.d(backEvent)
        val y = reader.e(backEvent)
        val gestureProgress = reader.b(backEvent)
        val edge = reader.c(backEvent)
        touchX = x
        touchY = y
        progress = gestureProgress
        swipeEdge = edge
    }

    override fun toString(): String {
        return "BackEventCompat{" +
                "touchX=" + touchX +
                ", touchY=" + touchY +
                ", progress=" + progress +
                ", swipeEdge=" + swipeEdge +
                '}';
    }

}
