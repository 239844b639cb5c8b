/*
 * Checks which overlay OverlayEngine picks, with a test clock starting at 10:00 UTC that the tests
 * move by hand. After each move they call evaluate, while setOverlays and injectAnnouncement
 * change the active overlay straight away.
 */
package com.velsavan.vision.client.overlay

import com.velsavan.vision.client.testing.TestClock
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.OverlayStyle
import com.velsavan.vision.core.model.Schedule
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OverlayEngineTest {
    private val clock = TestClock(Instant.parse("2025-01-04T10:00:00Z"))
    private val engine = OverlayEngine(clock, TimeZone.UTC)

    /**
     * Every overlay shows for ten seconds; only layer, weight and schedule vary.
     */
    private fun overlay(
        id: String,
        layer: OverlayLayer = OverlayLayer.PERSISTENT,
        weight: Int = 1,
        schedule: Schedule = Schedule.Always,
    ) = Overlay(id, "msg $id", OverlayStyle.TOP_BANNER, layer, durationSeconds = 10, weight = weight, schedule = schedule)

    private fun active() = engine.activeOverlay.value?.id

    @Test
    fun `the scheduled overlay of the highest layer, then weight, is shown`() {
        engine.setOverlays(listOf(
            overlay("low", weight = 1),
            overlay("heavy", weight = 5),
            overlay("announce", OverlayLayer.ANNOUNCEMENT, schedule = Schedule.Scheduled(timeStart = "11:00")),
        ))
        // At 10:00 the announcement is not yet scheduled, so among the persistent overlays weight
        // 5 beats weight 1.
        assertEquals("heavy", active())

        // One hour later it is 11:00, and the announcement's higher layer outranks any weight.
        clock.time += 3600.seconds
        engine.evaluate()
        assertEquals("announce", active())
    }

    @Test
    fun `overlays of the same tier rotate after their duration`() {
        engine.setOverlays(listOf(overlay("a"), overlay("b")))
        assertEquals("a", active())

        // At nine seconds a still has time left; at ten its duration ends and b takes over.
        clock.time += 9.seconds
        engine.evaluate()
        assertEquals("a", active())
        clock.time += 1.seconds
        engine.evaluate()
        assertEquals("b", active())
    }

    @Test
    fun `an injected announcement yields only to a higher scheduled layer`() {
        engine.setOverlays(listOf(overlay("persistent")))
        engine.injectAnnouncement(overlay("news", OverlayLayer.ANNOUNCEMENT), durationMs = 60_000)
        assertEquals("news", active())

        // Replacing the list with an emergency overlay puts it above the injected announcement,
        // which is still within its 60 seconds.
        engine.setOverlays(listOf(overlay("alarm", OverlayLayer.EMERGENCY)))
        assertEquals("alarm", active())
    }
}
