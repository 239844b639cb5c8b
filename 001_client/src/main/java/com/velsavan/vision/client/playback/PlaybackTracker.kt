package com.velsavan.vision.client.playback

import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.PlaybackEvent
import com.velsavan.vision.core.model.PlaybackEventBatch
import com.velsavan.vision.core.mqtt.Topics
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The empty lambda names this logger from this file; it is visible only here.
 */
private val logger = KotlinLogging.logger {}

/**
 * Tracks playback events by observing currentContentFlow.
 *
 * Listens for content changes and automatically tracks:
 * - Content type, URL, asset ID
 * - Start/end timestamps
 * - Calculated duration
 *
 * Events are stored locally and synced when connected.
 * For videos, the actual playback duration can be set when the video ends.
 */
class PlaybackTracker(
    private val currentContentFlow: StateFlow<DisplayContent?>,
    private val eventStore: PlaybackEventStoreInterface,
    private val clock: Clock = Clock.System
) {
    /**
     * Properties equal to their defaults are left out of the published JSON.
     */
    private val json = Json {
        encodeDefaults = false
    }

    // Current in-progress event
    private var currentEvent: InProgressEvent? = null

    // MQTT context for syncing
    private var mqttClient: MqttClient? = null
    private var config: MqttClientConfig? = null

    /**
     * Finalize while the store is still in use, so the last playback is recorded before the sync
     * context is cleared.
     */
    fun stop() {
        finalizeCurrentEvent()
        mqttClient = null
        config = null
    }

    /**
     * Start observing content changes and syncing events.
     */
    fun start(
        mqttClient: MqttClient,
        config: MqttClientConfig,
        scope: CoroutineScope
    ) {
        this.mqttClient = mqttClient
        this.config = config

        // Observe currentContentFlow and auto-track content changes
        scope.launch {
            // This starts as null so the first collected value is always tracked.
            var lastContent: DisplayContent? = null
            currentContentFlow.collect { content ->
                if (content != lastContent) {
                    // Finalize previous event
                    finalizeCurrentEvent()

                    // Start tracking new content (skip splash screens)
                    if (content != null && content !is DisplayContent.Splash) {
                        startEventFromContent(content)
                    }

                    lastContent = content
                }
            }
        }

        // Periodic sync of pending events
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first periodic sync happens one interval (5
                // minutes) after start.
                delay(SYNC_INTERVAL)
                if (mqttClient.state.value == ConnectionState.Connected) {
                    syncPendingEvents()
                }
            }
        }

        // Also sync when connection is restored
        scope.launch {
            // StateFlow emits its current value first, so this syncs at once if already connected
            // when start runs.
            mqttClient.state.collect { state ->
                if (state == ConnectionState.Connected) {
                    syncPendingEvents()
                }
            }
        }
    }

    /**
     * Start tracking a new content event.
     * Call this when content starts playing.
     *
     * @param content The content being displayed
     * @param assetId Optional asset ID from the server (for reporting)
     * @param playlistItemId Optional playlist item database ID (for progress tracking)
     * @param startTime Optional start time in epoch millis (defaults to now).
     */
    internal fun startEvent(
        content: DisplayContent,
        assetId: String?,
        playlistItemId: Int?,
        startTime: Long = clock.now().toEpochMilliseconds()
    ) {
        // Finalize any existing event first
        finalizeCurrentEvent()

        // Don't track splash screens
        if (content is DisplayContent.Splash) return

        // Only one event is in progress at a time, and any previous event was finalized above.
        currentEvent = InProgressEvent(
            content = content,
            assetId = assetId,
            playlistItemId = playlistItemId,
            startedAt = startTime
        )

        logger.debug { "Started tracking: ${content::class.simpleName} assetId=$assetId" }
    }

    /**
     * Start tracking using the content's own IDs.
     * Convenience method that extracts assetId and playlistItemId from content.
     */
    private fun startEventFromContent(content: DisplayContent) {
        startEvent(
            content = content,
            assetId = content.assetId,
            playlistItemId = content.playlistItemDatabaseId,
            startTime = clock.now().toEpochMilliseconds()
        )
    }

    /**
     * Finalize the current event with optional override duration.
     *
     * @param actualDurationSeconds Optional actual duration (e.g., from video playback).
     *                               If not provided, calculates from wall-clock time.
     */
    internal fun finalizeCurrentEvent(actualDurationSeconds: Int? = null): PlaybackEvent? {
        // Clear the in-progress event before recording it, so a second finalize (such as
        // onVideoEnded after the content already changed) returns null instead of recording the
        // same playback twice.
        val event = currentEvent ?: return null
        currentEvent = null

        val endTime = clock.now().toEpochMilliseconds()
        // An explicit duration of 0 or less is dropped just like a computed one.
        val durationSeconds = actualDurationSeconds ?: calculateDuration(event, endTime)

        // Don't record zero-duration events
        if (durationSeconds <= 0) {
            logger.debug { "Skipping event with zero duration" }
            return null
        }

        val playbackEvent = PlaybackEvent(
            assetId = event.assetId,
            playlistItemId = event.playlistItemId,
            contentType = event.content.toContentType(),
            url = event.content.getUrl(),
            startedAt = event.startedAt,
            endedAt = endTime,
            durationSeconds = durationSeconds
        )

        eventStore.insert(playbackEvent)

        // Enforce max count
        eventStore.enforceMaxCount(MAX_PENDING_EVENTS)

        logger.debug {
            "Finalized event: ${playbackEvent.contentType} duration=${durationSeconds}s"
        }

        return playbackEvent
    }

    /**
     * When video playback actually finishes, finalize with actual duration.
     */
    fun onVideoEnded(actualDurationSeconds: Int) {
        // If the content has already changed, the event was finalized by the collector and this
        // call records nothing.
        finalizeCurrentEvent(actualDurationSeconds)
    }

    /**
     * When user skips content, finalize immediately with actual time spent.
     */
    fun trackSkip() {
        finalizeCurrentEvent()
    }

    /**
     * Calculate duration based on content type and actual elapsed time.
     *
     * - Videos: Use actual wall-clock time (video plays at its own rate)
     * - Images/Web: Use configured duration if available, else wall-clock
     */
    private fun calculateDuration(event: InProgressEvent, endTime: Long): Int {
        val content = event.content

        return when (content) {
            // For content with explicit duration, use it (it's the configured display time)
            is DisplayContent.Image -> {
                // A configured duration wins over elapsed time, so an image set to 10 s reports 10
                // even if it is skipped after 3 s. Elapsed time truncates, so 1,999 ms gives 1 and
                // 999 ms gives 0, which is then dropped.
                content.duration ?: ((endTime - event.startedAt) / 1000).toInt()
            }
            is DisplayContent.Web -> {
                content.duration ?: ((endTime - event.startedAt) / 1000).toInt()
            }
            // For videos without explicit finalization, use wall-clock time
            // (onVideoEnded should be called for accurate video duration)
            is DisplayContent.Video,
            is DisplayContent.YouTube,
            is DisplayContent.Splash -> {
                ((endTime - event.startedAt) / 1000).toInt()
            }
        }
    }

    private suspend fun syncPendingEvents() {
        // After stop clears the client and config, sync does nothing.
        val client = mqttClient ?: return
        val cfg = config ?: return

        // First, drop stale events (older than 7 days) - they won't be useful
        val staleThreshold = clock.now().toEpochMilliseconds() - STALE_EVENT_AGE.inWholeMilliseconds
        // Stale events are removed before reading, so they are never published. The threshold is
        // now minus 604,800,000 ms.
        eventStore.deleteOlderThan(staleThreshold)

        val pending = eventStore.getAll()
        if (pending.isEmpty()) return

        logger.info { "Syncing ${pending.size} pending playback events" }

        // Send in batches
        val topic = Topics.playback(cfg.tenant, cfg.screenId)

        // Events are sent in batches of 50, so 120 pending events go out as 50, 50 and 20.
        pending.chunked(BATCH_SIZE).forEach { batch ->
            val payload = PlaybackEventBatch(
                portalUid = cfg.portalUid,
                events = batch.map { it.event }
            )

            val payloadBytes = json.encodeToString(payload)
                .encodeToByteArray()

            try {
                client.publish(topic, payloadBytes)
                // Delete only after publish returns without throwing, so a failed send never loses
                // events.
                eventStore.delete(batch.map { it.id })
                logger.debug { "Synced batch of ${batch.size} events" }
            } catch (e: Exception) {
                logger.warn(e) { "Failed to sync playback events, will retry later" }
                // Stop at the first failed batch. Batches already published are deleted, but this
                // one and all later ones stay stored for the next sync.
                return // Will retry on next sync interval
            }
        }

        logger.info { "Playback event sync complete" }
    }

    /**
     * These strings become the contentType field in the payload. Web maps to "url".
     */
    private fun DisplayContent.toContentType(): String = when (this) {
        is DisplayContent.Image -> "image"
        is DisplayContent.Video -> "video"
        is DisplayContent.Web -> "url"
        is DisplayContent.YouTube -> "youtube"
        is DisplayContent.Splash -> "splash"
    }

    /**
     * YouTube reports its video ID rather than a URL. The Splash branch only keeps the when
     * exhaustive, since splash events are never started.
     */
    private fun DisplayContent.getUrl(): String = when (this) {
        is DisplayContent.Image -> url
        is DisplayContent.Video -> url
        is DisplayContent.Web -> url
        is DisplayContent.YouTube -> videoId
        is DisplayContent.Splash -> ""
    }

    companion object {
        private val STALE_EVENT_AGE = 7.days // 7 days
        private val SYNC_INTERVAL = 5.minutes // 5 minutes
        private const val MAX_PENDING_EVENTS = 10000
        private const val BATCH_SIZE = 50
    }

    /**
     * startedAt is in epoch milliseconds, the same unit as endTime.
     */
    private data class InProgressEvent(
        val content: DisplayContent,
        val assetId: String?,
        val playlistItemId: Int?,
        val startedAt: Long
    )
}
