package com.soltefen.mobile.capture3

import android.graphics.Point
import android.view.View
import android.widget.Button
import com.soltefen.mobile.event.ActionType
import com.soltefen.mobile.event2.EventInfo
import com.soltefen.mobile.event2.EventType
import com.soltefen.mobile.event2.SequenceEventData
import com.soltefen.mobile.event2.SequenceEventData.EventKind
import com.soltefen.mobile.settings.ConfigNode
import com.soltefen.mobile.util.JsonUtils
import com.soltefen.mobile.util.MaskingModes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** StruggleDetector's thresholds as the configuration's "struggles" section sets them. */
@RunWith(RobolectricTestRunner::class)
class StruggleThresholdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val label = View(app).apply { layout(0, 0, 100, 40) }

    private fun detector(struggles: String) = StruggleDetector(null).apply {
        applyConfiguration(ConfigNode(JsonUtils.toMap("""{"struggles":$struggles}""") as Map<String, Any>, 0, MaskingModes.instance))
    }

    private fun StruggleDetector.on(type: EventType, action: ActionType, view: View, atMs: Long): SequenceEventData? =
        EventInfo(action, "session").apply { this.view = view; deadline = atMs; position = Point(10, 10) }
            .also { process(it, type) }.state

    @Test
    fun rageClickNeedsTheConfiguredTapsWithinTheTimeframe() {
        val struggles = detector("""{"rageClick":{"repeatedActionTrigger":4,"triggerTimeframeMs":1000}}""")
        assertNull((0..2).map { struggles.on(EventType.Touch, ActionType.Tap, label, it * 100L) }.last())
        val rage = struggles.on(EventType.Touch, ActionType.Tap, label, 300)!!
        assertEquals(EventKind.RAGE_CLICK, rage.eventKind)
        assertEquals(4, rage.sequenceCounter)
        assertEquals(false, struggles.on(EventType.Touch, ActionType.Tap, label, 400)!!.sequenceStarted)

        val slow = detector("""{"rageClick":{"repeatedActionTrigger":3,"triggerTimeframeMs":1000}}""")
        assertNull((0..3).map { slow.on(EventType.Touch, ActionType.Tap, label, it * 600L) }.last())
        val off = detector("""{"rageClick":{"enabled":false},"deadClick":{"enabled":false}}""")
        assertNull((0..4).map { off.on(EventType.Touch, ActionType.Tap, label, it * 10L) }.last())
    }

    @Test
    fun deadClicksZoomsAndTilts() {
        val struggles = detector("{}")
        assertEquals(EventKind.DEAD_CLICK, struggles.on(EventType.Touch, ActionType.Tap, Button(app), 0)!!.eventKind)
        assertNull(struggles.on(EventType.Touch, ActionType.Tap, Button(app).apply { setOnClickListener {} }, 5000))
        assertEquals(EventKind.ZOOM, struggles.on(EventType.Touch, ActionType.ZoomIn, label, 10000)!!.eventKind)
        assertNull(struggles.on(EventType.Tilt, ActionType.Tilt, label, 0))
        assertNull(struggles.on(EventType.Tilt, ActionType.Tilt, label, 100))
        assertEquals(EventKind.TOO_MANY_TILTS, struggles.on(EventType.Tilt, ActionType.Tilt, label, 200)!!.eventKind)
    }
}
