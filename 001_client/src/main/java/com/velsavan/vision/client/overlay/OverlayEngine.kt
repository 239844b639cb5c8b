package com.velsavan.vision.client.overlay

import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.Schedule
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

/**
 * Pure overlay scheduling logic engine.
 *
 * Evaluates overlay schedules against the current time and determines which overlay
 * is currently active. Uses layer priority and weight-based rotation.
 * Emits the active overlay as a StateFlow for reactive UI observation.
 *
 * Inject announcements via [injectAnnouncement] for transient overlays.
 * Emergency overlays take highest precedence.
 *
 * This class is fully testable with a controllable [clock] and [timeZone].
 *
 * KMP-safe: uses kotlin.time.* instead of java.time.*
 */
@OptIn(kotlin.time.ExperimentalTime::class)
class OverlayEngine(
    private val clock: Clock = Clock.System,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
) {
    private val _activeOverlay = MutableStateFlow<Overlay?>(null)
    val activeOverlay: StateFlow<Overlay?> = _activeOverlay.asStateFlow()

    private var overlays: List<Overlay> = emptyList()
    private var tickJob: Job? = null

    /** Transient injected overlay (announcement/emergency), stored separately. */
    internal val injectedOverlay: MutableStateFlow<Overlay?> = MutableStateFlow(null)
    /** Pending dismiss job — cancelled when a new announcement arrives. */
    private var dismissJob: Job? = null
    private var engineScope: CoroutineScope? = null

    // --- Weight-based rotation state ---

    /** IDs of the current top-priority+weight tier overlays (for stable rotation across ticks). */
    private var rotationOverlayIds: List<String> = emptyList()

    /** Current rotation index within the tier. */
    private var rotationIndex = 0

    /** Timestamp when the current rotation item was activated. */
    private var rotationStartedAt: Instant? = null

    // --- Layer priority ---

    companion object {
        /** Layer priority values — higher value wins over lower. */
        private val LAYER_PRIORITY = mapOf(
            OverlayLayer.PERSISTENT to 0,
            OverlayLayer.ANNOUNCEMENT to 1,
            OverlayLayer.EMERGENCY to 2,
        )
    }

    /**
     * Start the tick loop. Must call this with a coroutine scope to enable
     * schedule evaluation against the injected clock.
     */
    fun start(scope: CoroutineScope) {
        // Cancelling any earlier loop lets start be called again without two loops evaluating side
        // by side.
        tickJob?.cancel()
        engineScope = scope
        tickJob = scope.launch {
            while (true) {
                evaluate()
                // Rotation durations are checked only on these ticks, so an item switches on the
                // first tick at or after its duration ends.
                delay(1_000)
            }
        }
    }

    /**
     * Inject a one-shot announcement overlay that bypasses the normal layer system.
     * It will be evaluated immediately and auto-dismissed after [durationMs].
     * New announcements replace any existing one cleanly.
     */
    fun injectAnnouncement(overlay: Overlay, durationMs: Long) {
        // Cancel the old timer first, otherwise it would clear the new announcement early.
        dismissJob?.cancel()
        injectedOverlay.value = overlay
        evaluate()
        // Without a scope from start, no dismiss job is launched and the announcement stays until
        // replaced or stop is called.
        dismissJob = engineScope?.launch {
            delay(durationMs)
            injectedOverlay.value = null
            evaluate()
        }
    }

    /**
     * Replace the overlay set and re-evaluate immediately.
     */
    fun setOverlays(overlays: List<Overlay>) {
        this.overlays = overlays
        resetRotation()
        evaluate()
    }

    /**
     * Clear all overlays, leaving only an injected overlay active if one exists.
     */
    fun clear() {
        overlays = emptyList()
        resetRotation()
        // This sets the value directly instead of calling evaluate, so the injected overlay shows
        // whatever its layer.
        _activeOverlay.value = injectedOverlay.value // keep injected if any
    }

    /**
     * Stop the tick loop and reset all state.
     */
    fun stop() {
        tickJob?.cancel()
        tickJob = null
        dismissJob?.cancel()
        dismissJob = null
        injectedOverlay.value = null
        // With the scope cleared, later announcements get no auto-dismiss until start is called
        // again.
        engineScope = null
        overlays = emptyList()
        resetRotation()
        _activeOverlay.value = null
    }

    /**
     * Evaluate all overlays against current time and determine the active one.
     */
    internal fun evaluate() {
        val now = clock.now()
        val nowLocal = now.toLocalDateTime(timeZone)
        val eligible = overlays.filter { isActive(it.schedule, nowLocal) }
        val scheduledOverlay = resolveScheduledOverlay(eligible, now)

        // Injected overlays have highest precedence when active.
        // Compare by layer priority if both exist.
        val injected = injectedOverlay.value
        _activeOverlay.value = when {
            injected == null -> scheduledOverlay
            scheduledOverlay == null -> injected
            else -> {
                val injectedPriority = LAYER_PRIORITY[injected.layer] ?: 0
                val scheduledPriority = LAYER_PRIORITY[scheduledOverlay.layer] ?: 0
                // A layer missing from the map counts as 0, and a tie goes to the injected
                // overlay.
                if (injectedPriority >= scheduledPriority) injected else scheduledOverlay
            }
        }
    }

    /**
     * Find the highest-layer, then highest-weight overlay from the eligible set.
     * When multiple overlays share the same layer and weight, rotates between them
     * based on their [Overlay.durationSeconds].
     */
    private fun resolveScheduledOverlay(eligible: List<Overlay>, now: Instant): Overlay? {
        if (eligible.isEmpty()) {
            // Resetting here makes a tier that reappears later start from its first item.
            resetRotation()
            return null
        }

        // Sort by layer priority, then weight, both descending
        val sorted = eligible.sortedWith(
            compareByDescending<Overlay> { LAYER_PRIORITY[it.layer] ?: 0 }
                .thenByDescending { it.weight },
        )
        // sortedWith is stable, so overlays of equal layer and weight keep their order in the
        // overlays list, and that order is the rotation order.
        val topLayer = sorted.first().layer
        val topWeight = sorted.first().weight

        // Filter to only overlays in the top layer with the top weight
        val topTier = sorted.filter { it.layer == topLayer && it.weight == topWeight }

        // Single item in tier — no rotation needed
        if (topTier.size == 1) {
            // Clearing the ids makes a later multi-item tier count as changed and start at index
            // 0.
            resetRotation()
            return topTier.first()
        }

        // Check if tier has changed
        val tierIds = topTier.map { it.id }
        // Ids are compared as an ordered list, so reordering the same overlays also restarts the
        // rotation.
        if (tierIds != rotationOverlayIds) {
            // Tier changed — reset rotation
            rotationOverlayIds = tierIds
            rotationIndex = 0
            rotationStartedAt = now
            return topTier[0]
        }

        // Same tier — check if current item's duration has elapsed
        val startedAt = rotationStartedAt ?: now
        val current = topTier.getOrNull(rotationIndex)
        if (current != null) {
            val elapsed = now - startedAt
            // With durationSeconds 10 and a start at 12:00:00, the tick at 12:00:10 advances. A
            // value of 0 or less advances on every tick. At most one step is taken per tick.
            if (elapsed.inWholeSeconds >= current.durationSeconds) {
                rotationIndex = (rotationIndex + 1) % topTier.size
                rotationStartedAt = now
            }
        }

        return topTier[rotationIndex]
    }

    private fun resetRotation() {
        rotationOverlayIds = emptyList()
        rotationIndex = 0
        rotationStartedAt = null
    }
}

/**
 * Check if a schedule matches the current moment. Overlays and playlist blocks (ScheduleEvaluator)
 * share these rules.
 */
internal fun isActive(schedule: Schedule, now: LocalDateTime): Boolean {
    return when (schedule) {
        is Schedule.Always -> true
        is Schedule.Scheduled -> {
            val dateMatch = checkDateRange(schedule, now.date)
            val timeMatch = checkTimeRange(schedule, now)
            val dayMatch = checkDays(schedule, now)

            // The date range uses today's date even when checkDays uses yesterday's weekday,
            // so early hours after dateEnd do not match.
            dateMatch && timeMatch && dayMatch
        }
    }
}

private fun checkDateRange(schedule: Schedule.Scheduled, today: LocalDate): Boolean {
    if (schedule.dateStart == null && schedule.dateEnd == null) return true

    // Dates must be ISO strings such as 2024-01-31. A malformed value throws out of evaluate.
    // Both bounds are inclusive.
    val start = schedule.dateStart?.let { LocalDate.parse(it) }
    val end = schedule.dateEnd?.let { LocalDate.parse(it) }

    if (start != null && today < start) return false
    if (end != null && today > end) return false
    return true
}

private fun checkTimeRange(schedule: Schedule.Scheduled, now: LocalDateTime): Boolean {
    if (schedule.timeStart == null && schedule.timeEnd == null) return true

    val start = schedule.timeStart?.let { LocalTime.parse(it) }
    val end = schedule.timeEnd?.let { LocalTime.parse(it) }
    val currentTime = now.time

    return when {
        start != null && end != null -> {
            // The end bound includes only the exact time: with 09:00–17:00, 17:00:00 matches
            // but 17:00:01 does not.
            if (start <= end) {
                currentTime >= start && currentTime <= end
            } else {
                // Overnight range: e.g. 22:00–06:00
                currentTime >= start || currentTime <= end
            }
        }
        start != null -> currentTime >= start
        end != null -> currentTime <= end
        else -> true
    }
}

private fun checkDays(schedule: Schedule.Scheduled, now: LocalDateTime): Boolean {
    // Null means every day. An empty list never matches.
    val days = schedule.days ?: return true
    // KMP-safe: isoDayNumber returns 1=Monday..7=Sunday (same as java.time.DayOfWeek.value)
    val dayOfWeek = now.dayOfWeek.isoDayNumber

    // Handle overnight overlays: if time range crosses midnight, current time
    // may be on the day before the start day
    val tsStart = schedule.timeStart
    val tsEnd = schedule.timeEnd
    if (tsStart != null && tsEnd != null) {
        val start = LocalTime.parse(tsStart)
        val end = LocalTime.parse(tsEnd)
        val currentTime = now.time

        // For days [5] and 22:00–06:00, Saturday 02:00 matches via Friday, but Friday 02:00
        // checks Thursday. This applies only when both times are set.
        if (start > end && currentTime <= end) {
            // Overnight range and we're in the early-morning window —
            // check yesterday's day-of-week
            val yesterday = now.date.minus(1, DateTimeUnit.DAY)
            val yesterdayDow = yesterday.dayOfWeek.isoDayNumber
            return days.contains(yesterdayDow)
        }
    }

    return days.contains(dayOfWeek)
}
