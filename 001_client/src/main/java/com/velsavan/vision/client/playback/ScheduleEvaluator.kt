package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaylistBlock
import com.velsavan.vision.core.model.Schedule
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/**
 * Picks the playlist items whose block schedule holds at the current local time.
 *
 * A block is active when its date range (inclusive, ISO dates), daily window (ISO times, start
 * inclusive, end exclusive) and ISO weekdays (1 = Monday .. 7 = Sunday) all match. A window whose
 * end is before its start runs across midnight; its early-morning part belongs to the day it
 * started, so dates and weekdays are checked against that day. When any active block is
 * exclusive, only the exclusive ones play. Blocks play in position order, each item carrying its
 * block's transition.
 */
class ScheduleEvaluator(
    private val clock: Clock = Clock.System,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {
    fun resolveActiveItems(blocks: List<PlaylistBlock>): List<ActiveItem> {
        val now = clock.now().toLocalDateTime(timeZone)
        val active = blocks.filter { isActive(it.schedule, now) }.sortedBy { it.position }
        val exclusive = active.filter { it.exclusive }
        return (exclusive.ifEmpty { active }).flatMap { block ->
            block.items.map { ActiveItem(item = it, transition = block.transition) }
        }
    }

    private fun isActive(schedule: Schedule, now: LocalDateTime): Boolean {
        if (schedule !is Schedule.Scheduled) return true
        val start = schedule.timeStart?.let { LocalTime.parse(it) }
        val end = schedule.timeEnd?.let { LocalTime.parse(it) }
        val time = now.time
        val inWindow = when {
            start != null && end != null && start < end -> time >= start && time < end
            start != null && end != null && start > end -> time >= start || time < end
            // Equal start and end span the whole day.
            start != null && end != null -> true
            start != null -> time >= start
            end != null -> time < end
            else -> true
        }
        if (!inWindow) return false

        // After midnight in an overnight window, the window opened the day before.
        val windowDay: LocalDate =
            if (start != null && end != null && start > end && time < end) {
                now.date.minus(1, DateTimeUnit.DAY)
            } else {
                now.date
            }
        val dateStart = schedule.dateStart?.let { LocalDate.parse(it) }
        val dateEnd = schedule.dateEnd?.let { LocalDate.parse(it) }
        if (dateStart != null && windowDay < dateStart) return false
        if (dateEnd != null && windowDay > dateEnd) return false

        val days = schedule.days ?: return true
        return windowDay.dayOfWeek.isoDayNumber in days
    }
}
