/*
 * Chooses which playlist items play now. Each block's schedule is checked against the clock's
 * local time in the given zone, exclusive active blocks take over, and the chosen blocks' items
 * come out flattened with their block's transition.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.client.overlay.isActive
import com.velsavan.vision.core.model.PlaylistBlock
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Picks the playlist items whose block schedule holds at the current local time.
 *
 * A block's schedule holds by the same rules as an overlay's (OverlayEngine's `isActive`). When
 * any active block is exclusive, only the exclusive ones play. Blocks play in position order,
 * each item carrying its block's transition.
 */
class ScheduleEvaluator(
    private val clock: Clock = Clock.System,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {
    fun resolveActiveItems(blocks: List<PlaylistBlock>): List<ActiveItem> {
        val now = clock.now().toLocalDateTime(timeZone)
        val active = blocks.filter { isActive(it.schedule, now) }.sortedBy { it.position }
        val exclusive = active.filter { it.exclusive }
        // If A is exclusive and A and B are both active, only A's items play. With no exclusive
        // block, both play; with none active, the result is empty.
        return (exclusive.ifEmpty { active }).flatMap { block ->
            block.items.map { ActiveItem(item = it, transition = block.transition) }
        }
    }
}
