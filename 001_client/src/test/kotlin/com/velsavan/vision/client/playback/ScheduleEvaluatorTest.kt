/*
 * Pins down how ScheduleEvaluator picks active playlist items. It covers block ordering, exclusive
 * blocks, daily time windows (including ones that cross midnight) and inclusive date ranges. The
 * evaluator reads a TestClock in UTC. The at helper moves that clock before each check, so every
 * assertion depends only on the instant it names.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.client.testing.TestClock
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.PlaylistBlock
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.Schedule
import com.velsavan.vision.core.model.TransitionConfig
import com.velsavan.vision.core.model.TransitionType
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ScheduleEvaluatorTest {
    private val clock = TestClock(Instant.parse("2025-01-04T10:00:00Z")) // a Saturday
    private val evaluator = ScheduleEvaluator(clock, TimeZone.UTC)

    private fun item(id: String) = PlaylistItem(id = id, contentType = ContentType.IMAGE, url = "https://x/$id.jpg")

    private fun activeIds(vararg blocks: PlaylistBlock) =
        evaluator.resolveActiveItems(blocks.toList()).map { it.item.id }

    /**
     * Sets the clock and reports whether the block contributes any item at that instant. The clock
     * stays moved for later calls.
     */
    private fun at(iso: String, block: PlaylistBlock): Boolean {
        clock.time = Instant.parse(iso)
        return activeIds(block).isNotEmpty()
    }

    @Test
    fun `active blocks play in position order with their transition, exclusive blocks alone`() {
        val crossfade = TransitionConfig(TransitionType.CROSSFADE, 800)
        val morning = PlaylistBlock("morning", position = 2, items = listOf(item("m1")), transition = crossfade,
            schedule = Schedule.Scheduled(timeStart = "09:00", timeEnd = "12:00"))
        val always = PlaylistBlock("always", position = 1, items = listOf(item("a1"), item("a2")))
        val evening = PlaylistBlock("evening", position = 0, items = listOf(item("e1")),
            schedule = Schedule.Scheduled(timeStart = "18:00", timeEnd = "23:00"))

        val resolved = evaluator.resolveActiveItems(listOf(morning, always, evening))

        // At 10:00 the evening block is outside its window. always (position 1) comes before
        // morning (position 2) although it was listed second, so input order is ignored.
        assertEquals(listOf("a1", "a2", "m1"), resolved.map { it.item.id })
        // Each resolved item carries its block's transition, and blocks without one give null.
        assertEquals(listOf(null, null, crossfade), resolved.map { it.transition })

        val promoB = PlaylistBlock("promoB", position = 5, exclusive = true, items = listOf(item("p2")))
        val promoA = PlaylistBlock("promoA", position = 3, exclusive = true, items = listOf(item("p1")))
        // Once any exclusive block is active, non-exclusive blocks are dropped. The exclusive ones
        // still sort by position: promoA (3) before promoB (5).
        assertEquals(listOf("p1", "p2"), activeIds(morning, promoB, always, promoA))
    }

    @Test
    fun `a daily window includes its end, and one across midnight belongs to the weekday it opened on`() {
        // days holds the weekday a window opens on, and 5 matches Friday in the cases below. So
        // this overnight window covers Friday 22:00 through Saturday 06:00.
        val fridayNights = PlaylistBlock("late", position = 0, items = listOf(item("n1")),
            schedule = Schedule.Scheduled(timeStart = "22:00", timeEnd = "06:00", days = listOf(5)))

        assertEquals(true, at("2025-01-03T23:00:00Z", fridayNights))  // Friday night
        assertEquals(true, at("2025-01-04T02:00:00Z", fridayNights))  // Saturday morning, opened Friday
        assertEquals(false, at("2025-01-03T02:00:00Z", fridayNights)) // Friday morning, opened Thursday
        assertEquals(true, at("2025-01-04T06:00:00Z", fridayNights))  // the end is included
        assertEquals(false, at("2025-01-04T06:00:01Z", fridayNights))

        // Equal start and end form a window that still matches at its single instant, because both
        // ends are inclusive.
        val instant = PlaylistBlock("instant", position = 0, items = listOf(item("i1")),
            schedule = Schedule.Scheduled(timeStart = "10:00", timeEnd = "10:00"))
        assertEquals(true, at("2025-01-04T10:00:00Z", instant))
        assertEquals(false, at("2025-01-04T10:00:01Z", instant))      // equal bounds are that instant only
    }

    @Test
    fun `date range bounds are inclusive and checked against today`() {
        val weekend = PlaylistBlock("weekend", position = 0, items = listOf(item("w1")),
            schedule = Schedule.Scheduled(dateStart = "2025-01-04", dateEnd = "2025-01-05"))

        // Date bounds are compared as whole UTC days: one second before the start day is outside,
        // and the last second of the end day is still inside.
        assertEquals(false, at("2025-01-03T23:59:59Z", weekend))
        assertEquals(true, at("2025-01-04T00:00:00Z", weekend))
        assertEquals(true, at("2025-01-05T23:59:59Z", weekend))
        assertEquals(false, at("2025-01-06T00:00:00Z", weekend))

        val untilFriday = PlaylistBlock("untilFriday", position = 0, items = listOf(item("u1")),
            schedule = Schedule.Scheduled(dateEnd = "2025-01-03", timeStart = "22:00", timeEnd = "06:00"))
        assertEquals(false, at("2025-01-04T02:00:00Z", untilFriday))  // opened Friday, but today is past the end
    }
}
