/*
 * Runs a playlist as one coroutine job that steps through schedule-filtered items, publishing
 * engine state, the item to render and its transition through StateFlows. The control methods
 * cancel or replace that job and relaunch runPlaylistFromIndex at some index. That loop emits each
 * item, saves the position, then waits either a fixed time or for onContentComplete (with a
 * timeout) before advancing. At the end of a looping list the schedule is evaluated again, so
 * later passes may hold other items. Splash spans are timed and reported as blank-screen time.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.PlaybackPosition
import com.velsavan.vision.core.model.Playlist
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.TransitionConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.coroutineContext
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private val logger = KotlinLogging.logger {}

/**
 * Engine for managing playlist content display.
 *
 * Features:
 * - Iterates through playlist items
 * - Shows content for specified duration or until video completes
 * - Handles looping
 * - Coordinates transitions between items
 */
public class PlaylistEngine(
    private val scheduleEvaluator: ScheduleEvaluator = ScheduleEvaluator(),
    private val clock: Clock = Clock.System,
) {
    public companion object {
        /** Backstop timeout (seconds) when no duration is known for video/youtube items. */
        public const val VIDEO_BACKSTOP_TIMEOUT_SECONDS: Int = 120
    }

    /**
     * Optional; when null, the position is neither saved nor cleared. runPlaylistFromIndex saves
     * it for each item shown, while start and finish clear it.
     */
    public var playlistStorage: PlaylistStorage? = null

    /**
     * Receives the length of each blank (splash) span; when null, the spans are still measured but
     * not reported.
     */
    public var performanceCollector: PerformanceCollector? = null

    /**
     * Epoch millis when the current splash span began, or null while real content is showing. Only
     * the first splash of a span sets it, so repeated splashes do not restart the count.
     */
    private var splashStartTimeMs: Long? = null

    /**
     * The control methods read this to choose their branch; only this class writes it.
     */
    private val _state = MutableStateFlow<PlaylistState>(PlaylistState.Idle)

    /**
     * Current playlist engine state.
     */
    public val state: StateFlow<PlaylistState> = _state.asStateFlow()

    /**
     * Null after stop or finish; a Splash while nothing is scheduled.
     */
    private val _currentContent = MutableStateFlow<DisplayContent?>(null)

    /**
     * Currently displayed content.
     */
    public val currentContent: StateFlow<DisplayContent?> = _currentContent.asStateFlow()

    private val _currentTransition = MutableStateFlow<TransitionConfig?>(null)

    /**
     * Current transition configuration.
     */
    public val currentTransition: StateFlow<TransitionConfig?> = _currentTransition.asStateFlow()

    /**
     * The job running the playback loop. Pause, stop and finish cancel it and set it to null; the
     * launching paths replace it.
     */
    private var playlistJob: Job? = null

    /**
     * Set true by onContentComplete and polled by waitForContentComplete. Each wait resets it to
     * false when it begins, so a completion signalled before that point is discarded.
     */
    private var contentCompleteSignal = MutableStateFlow(false)

    /**
     * Start playing a playlist from the beginning.
     */
    public fun start(
        playlist: Playlist,
        scope: CoroutineScope,
    ) {
        logger.info { "start() called with playlist: id=${playlist.id}, blocks=${playlist.blocks.size}" }
        // stop() cancels the previous loop before the new one starts. The saved position is then
        // cleared, so the new run begins at index 0.
        stop()
        playlistStorage?.clearPosition()
        playlistJob = scope.launch {
            runPlaylist(playlist)
        }
        logger.info { "Playlist job launched" }
    }

    /**
     * Start playing a playlist from a saved position.
     */
    public fun startFromPosition(
        playlist: Playlist,
        position: PlaybackPosition,
        scope: CoroutineScope,
    ) {
        logger.info { "startFromPosition() called: playlist=${playlist.id}, index=${position.currentIndex}, items=${position.activeItems.size}" }
        stop()
        // Saved items carry no transition, and the schedule is not evaluated again. The saved list
        // and index are used as they are, and the saved position is not cleared.
        val savedItems = position.activeItems.map { ActiveItem(item = it) }
        playlistJob = scope.launch {
            runPlaylistFromIndex(playlist, savedItems, position.currentIndex)
        }
        logger.info { "Playlist job launched from saved position" }
    }

    /**
     * Update the playlist while playing, potentially at a different index.
     * This maintains playback continuity when playlist data arrives/updates.
     */
    public fun updatePlaylist(
        newPlaylist: Playlist,
        scope: CoroutineScope,
    ) {
        val currentState = _state.value
        logger.info { "updatePlaylist() called: newPlaylist=${newPlaylist.id}@v${newPlaylist.version}" }
        // Only the Playing case restarts the loop. Paused and Stopped just swap the playlist, and
        // any other state starts from the beginning.
        if (currentState is PlaylistState.Playing) {
            val currentItemData = currentState.activeItems.getOrNull(currentState.currentIndex)
            val currentItem = currentItemData?.item
            playlistJob?.cancel()
            playlistJob = null
            // Items are shuffled before the search, so the found index refers to the new order.
            val newActiveItems = scheduleEvaluator.resolveActiveItems(newPlaylist.blocks)
                .let { items ->
                    if (newPlaylist.shuffle) items.shuffled() else items
                }
            if (newActiveItems.isEmpty()) {
                logger.warn { "Updated playlist has no active items - showing splash" }
                // Idle rather than Stopped, so a later update takes the last branch and calls
                // start.
                _state.value = PlaylistState.Idle
                startBlankScreenTracking()
                _currentContent.value = DisplayContent.Splash()
                return
            }
            // The current item is matched by content type plus YouTube video id, or by URL with
            // the query string removed. For example, "media/a.jpg?v=2" matches "media/a.jpg?v=3",
            // since both bases are "media/a.jpg". An empty base or a missing video id never
            // matches, and the first match wins.
            val foundIndex = if (currentItem != null) {
                val currentVideoId = currentItem.youtube?.videoId
                val currentUrlBase = currentItem.url.substringBefore("?")
                newActiveItems.indexOfFirst { activeItem ->
                    val newItem = activeItem.item
                    if (currentItem.contentType != newItem.contentType) {
                        return@indexOfFirst false
                    }
                    when (currentItem.contentType) {
                        ContentType.YOUTUBE -> {
                            currentVideoId != null && currentVideoId == newItem.youtube?.videoId
                        }
                        else -> {
                            currentUrlBase.isNotEmpty() && currentUrlBase == newItem.url.substringBefore("?")
                        }
                    }
                }
            } else {
                -1
            }
            if (foundIndex >= 0) {
                logger.info { "Current item found at index $foundIndex in updated playlist, continuing seamlessly" }
                playlistJob = scope.launch {
                    // skipInitialEmit updates the state but leaves the content and transition
                    // flows alone, so the item on screen is not restarted. Its wait still starts
                    // over: an image with duration 20 shows for another full 20 seconds from here.
                    runPlaylistFromIndex(newPlaylist, newActiveItems, foundIndex, skipInitialEmit = true)
                }
            } else {
                logger.info { "Current item not in updated playlist, restarting from beginning" }
                playlistJob = scope.launch {
                    runPlaylistFromIndex(newPlaylist, newActiveItems, 0)
                }
            }
        } else if (currentState is PlaylistState.Paused) {
            // Only the playlist is replaced. The paused item list and index stay, so resume
            // continues with the old items.
            _state.value = currentState.copy(playlist = newPlaylist)
            logger.info { "Playlist updated while paused" }
        } else if (currentState is PlaylistState.Stopped) {
            _state.value = currentState.copy(playlist = newPlaylist)
            logger.info { "Playlist updated while stopped" }
        } else {
            logger.info { "updatePlaylist() called but state is Idle, starting fresh" }
            start(newPlaylist, scope)
        }
    }

    /**
     * Stop playback.
     */
    public fun stop() {
        playlistJob?.cancel()
        playlistJob = null
        val currentState = _state.value
        // Playing and Paused become Stopped, keeping their playlist for resume. Any other state
        // becomes Idle, so a second stop drops the playlist. The saved position is left in place.
        _state.value = when (currentState) {
            is PlaylistState.Playing -> PlaylistState.Stopped(currentState.playlist)
            is PlaylistState.Paused -> PlaylistState.Stopped(currentState.playlist)
            else -> PlaylistState.Idle
        }
        _currentContent.value = null
        _currentTransition.value = null
    }

    /**
     * Finish playback (non-looping playlist completed).
     * Resets to Idle rather than Stopped and clears the saved position.
     */
    private fun finish() {
        // Unlike stop, this leaves no playlist to resume and clears the saved position; the
        // transition flow is not reset.
        playlistJob?.cancel()
        playlistJob = null
        _state.value = PlaylistState.Idle
        _currentContent.value = null
        playlistStorage?.clearPosition()
    }

    /**
     * Pause playback, saving the current position.
     */
    public fun pause(videoPositionMs: Long? = null) {
        val currentState = _state.value
        logger.info { "pause() called - current state: ${currentState::class.simpleName}, videoPositionMs: $videoPositionMs" }
        // Only Playing can pause. The index and item list are copied into Paused so resume, next
        // and previous continue from the same spot. videoPositionMs is kept only in memory; the
        // stored position is not updated here.
        if (currentState is PlaylistState.Playing) {
            logger.info { "Pausing playlist at index ${currentState.currentIndex}, cancelling job: ${playlistJob != null}" }
            playlistJob?.cancel()
            playlistJob = null
            _state.value = PlaylistState.Paused(
                playlist = currentState.playlist,
                currentIndex = currentState.currentIndex,
                activeItems = currentState.activeItems,
                videoPositionMs = videoPositionMs,
            )
            logger.info { "Playlist paused successfully, new state: Paused" }
        } else {
            logger.warn { "pause() called but state is not Playing, ignoring" }
        }
    }

    /**
     * Resume playback from paused or stopped state.
     */
    public fun resume(scope: CoroutineScope): Long? {
        val currentState = _state.value
        logger.info { "resume() called - current state: ${currentState::class.simpleName}" }
        return when (currentState) {
            is PlaylistState.Paused -> {
                // Video or YouTube with a known position resumes with skipInitialEmit, leaving the
                // paused content in place for the caller to seek with the returned value; other
                // items are emitted again. The stored position is returned even when the item is
                // not video.
                val seekPositionMs = currentState.videoPositionMs
                val currentItem = currentState.activeItems.getOrNull(currentState.currentIndex)?.item
                // Only seek for video/youtube content
                val isVideoContent = currentItem?.contentType == ContentType.VIDEO || currentItem?.contentType == ContentType.YOUTUBE
                val shouldSeek = isVideoContent && seekPositionMs != null
                logger.info { "Resuming playlist from index ${currentState.currentIndex}, seekPosition: $seekPositionMs, isVideoResume: $shouldSeek" }
                playlistJob = scope.launch {
                    runPlaylistFromIndex(
                        currentState.playlist,
                        currentState.activeItems,
                        currentState.currentIndex,
                        skipInitialEmit = shouldSeek,
                    )
                }
                seekPositionMs
            }
            is PlaylistState.Stopped -> {
                // Restarts at index 0 through runPlaylist, so the schedule and shuffle are applied
                // afresh. There is nothing to seek, so null is returned.
                logger.info { "Resuming stopped playlist from beginning" }
                playlistJob = scope.launch {
                    runPlaylist(currentState.playlist)
                }
                null
            }
            else -> {
                logger.warn { "resume() called but state is ${currentState::class.simpleName}, returning null" }
                null
            }
        }
    }

    /**
     * Skip to next content item.
     */
    public fun next(scope: CoroutineScope) {
        val currentState = _state.value
        logger.info { "next() called - current state: ${currentState::class.simpleName}" }
        when (currentState) {
            is PlaylistState.Playing -> {
                // From Playing the job is cancelled first; from Paused it is already null. The
                // paused video position is dropped once the next item plays.
                playlistJob?.cancel()
                playlistJob = null
                startNextItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            is PlaylistState.Paused -> {
                startNextItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            else -> {
                logger.warn { "next() called but state is ${currentState::class.simpleName}, ignoring" }
            }
        }
    }

    /** Nothing is scheduled now: the splash shows, and the blank-screen span starts. */
    private fun showEmptyScheduleSplash() {
        logger.warn { "No active items after schedule filtering - showing splash" }
        startBlankScreenTracking()
        _currentContent.value = DisplayContent.Splash()
    }

    private fun startNextItem(
        playlist: Playlist,
        activeItems: List<ActiveItem>,
        currentIndex: Int,
        scope: CoroutineScope,
    ) {
        // Example: 3 items at index 2 give nextIndex 3, past the end. A non-looping list then
        // finishes, and a looping one starts a fresh pass at 0.
        val nextIndex = currentIndex + 1
        if (nextIndex >= activeItems.size) {
            if (!playlist.loop) {
                logger.info { "next() at end of non-looping playlist, finishing" }
                finish()
                return
            }
            // The wrap resolves the schedule and shuffles again, so the next pass can differ from
            // activeItems in both items and order.
            val freshItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                .let { items -> if (playlist.shuffle) items.shuffled() else items }
            if (freshItems.isEmpty()) {
                // Only the splash is shown; _state is not changed and no job is launched.
                showEmptyScheduleSplash()
                return
            }
            logger.info { "next() wrapping to index 0 (${freshItems.size} active items)" }
            playlistJob = scope.launch {
                runPlaylistFromIndex(playlist, freshItems, 0)
            }
        } else {
            logger.info { "next() advancing from index $currentIndex to $nextIndex" }
            playlistJob = scope.launch {
                runPlaylistFromIndex(playlist, activeItems, nextIndex)
            }
        }
    }

    /**
     * Skip to previous content item.
     */
    public fun previous(scope: CoroutineScope) {
        val currentState = _state.value
        logger.info { "previous() called - current state: ${currentState::class.simpleName}" }
        when (currentState) {
            is PlaylistState.Playing -> {
                playlistJob?.cancel()
                playlistJob = null
                startPreviousItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            is PlaylistState.Paused -> {
                startPreviousItem(currentState.playlist, currentState.activeItems, currentState.currentIndex, scope)
            }
            else -> {
                logger.warn { "previous() called but state is ${currentState::class.simpleName}, ignoring" }
            }
        }
    }

    private fun startPreviousItem(
        playlist: Playlist,
        activeItems: List<ActiveItem>,
        currentIndex: Int,
        scope: CoroutineScope,
    ) {
        val prevIndex = currentIndex - 1
        // At index 0 a non-looping list replays item 0. A looping one wraps to the last item of a
        // freshly resolved list: 4 fresh items give index 3.
        if (prevIndex < 0) {
            if (!playlist.loop) {
                logger.info { "previous() at start of non-looping playlist, restarting current item" }
                playlistJob = scope.launch {
                    runPlaylistFromIndex(playlist, activeItems, 0)
                }
                return
            }
            val freshItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                .let { items -> if (playlist.shuffle) items.shuffled() else items }
            if (freshItems.isEmpty()) {
                showEmptyScheduleSplash()
                return
            }
            val lastIndex = freshItems.size - 1
            logger.info { "previous() wrapping to index $lastIndex (${freshItems.size} active items)" }
            playlistJob = scope.launch {
                runPlaylistFromIndex(playlist, freshItems, lastIndex)
            }
        } else {
            logger.info { "previous() going from index $currentIndex to $prevIndex" }
            playlistJob = scope.launch {
                runPlaylistFromIndex(playlist, activeItems, prevIndex)
            }
        }
    }

    /**
     * Called by video player when video playback completes.
     */
    public fun onContentComplete() {
        // Only sets the flag; a running wait notices it within about 100 ms.
        contentCompleteSignal.value = true
    }

    private suspend fun runPlaylist(playlist: Playlist) {
        logger.info { "runPlaylist() starting, total blocks=${playlist.blocks.size}" }
        var activeItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
        logger.info { "After schedule filtering: activeItems=${activeItems.size}" }
        // An empty result shows the splash and ends the job without changing the state. Shuffling
        // happens once per pass, after schedule filtering.
        if (activeItems.isEmpty()) {
            showEmptyScheduleSplash()
            return
        }
        if (playlist.shuffle) {
            activeItems = activeItems.shuffled()
            logger.debug { "Shuffled playlist items" }
        }
        runPlaylistFromIndex(playlist, activeItems, 0)
    }

    private suspend fun runPlaylistFromIndex(
        playlist: Playlist,
        activeItems: List<ActiveItem>,
        startIndex: Int,
        skipInitialEmit: Boolean = false,
    ) {
        logger.info { "runPlaylistFromIndex() started, startIndex=$startIndex, items=${activeItems.size}, skipInitialEmit=$skipInitialEmit" }
        var currentActiveItems = activeItems
        var index = startIndex
        var isFirstIteration = true
        // isActive ends the loop between items on cancellation; the delays inside also throw on
        // cancellation, ending it mid-wait.
        while (coroutineContext.isActive) {
            val activeItem = currentActiveItems[index]
            val item = activeItem.item
            // The skip applies only to the first item of this run; every later item is emitted
            // normally.
            val shouldSkipEmit = isFirstIteration && skipInitialEmit
            isFirstIteration = false
            if (shouldSkipEmit) {
                logger.info { "Resuming item $index (skipping content emit): ${item.contentType} - ${item.url}" }
                _state.value = PlaylistState.Playing(
                    playlist = playlist,
                    currentIndex = index,
                    activeItems = currentActiveItems,
                )
            } else {
                logger.info { "Playing item $index: ${item.contentType} - ${item.url}" }
                _state.value = PlaylistState.Playing(
                    playlist = playlist,
                    currentIndex = index,
                    activeItems = currentActiveItems,
                )
                _currentTransition.value = activeItem.transition
                // Blank-screen tracking ends just before real content is emitted, so the span
                // closes when content replaces the splash.
                stopBlankScreenTracking()
                _currentContent.value = item.toDisplayContent()
            }
            // The position is saved for each item along with the item list. A storage failure is
            // logged, and playback goes on.
            try {
                playlistStorage?.savePosition(
                    PlaybackPosition(
                        playlistId = playlist.id,
                        currentIndex = index,
                        activeItems = currentActiveItems.map { it.item },
                    ),
                )
            } catch (e: Exception) {
                logger.warn { "Failed to save playback position: ${e.message}" }
            }
            when {
                item.contentType == ContentType.VIDEO || item.contentType == ContentType.YOUTUBE -> {
                    if (item.duration != null) {
                        // Example: duration 45 gives a 75 s limit before the loop auto-advances if
                        // onContentComplete never arrives.
                        val timeoutSeconds = item.duration!! + 30
                        logger.info { "Waiting for video/youtube content to complete (timeout: ${timeoutSeconds}s)" }
                        waitForContentComplete(timeoutSeconds)
                    } else {
                        logger.info { "Waiting for video content to complete (no known duration, ${VIDEO_BACKSTOP_TIMEOUT_SECONDS}s backstop)" }
                        waitForContentComplete(VIDEO_BACKSTOP_TIMEOUT_SECONDS)
                    }
                }
                else -> {
                    // Images and web pages wait for their duration, or 10 s when none is set; no
                    // completion signal is involved.
                    val displayDuration = item.duration ?: 10
                    logger.info { "Waiting ${displayDuration}s for non-video content" }
                    delay(displayDuration.seconds)
                }
            }
            logger.info { "Content completed for item $index" }
            index++
            if (index >= currentActiveItems.size) {
                if (!playlist.loop) {
                    finish()
                    return
                }
                // A loop boundary resolves the schedule again. If nothing is active, the splash
                // shows and the schedule is polled every minute until some item becomes active;
                // the list is then resolved once more.
                currentActiveItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                if (currentActiveItems.isEmpty()) {
                    startBlankScreenTracking()
                    _currentContent.value = DisplayContent.Splash()
                    while (scheduleEvaluator.resolveActiveItems(playlist.blocks).isEmpty()) {
                        delay(1.minutes)
                    }
                    currentActiveItems = scheduleEvaluator.resolveActiveItems(playlist.blocks)
                }
                // Shuffling happens after any wait, on the list about to play.
                if (playlist.shuffle) {
                    currentActiveItems = currentActiveItems.shuffled()
                }
                index = 0
            }
        }
    }

    private fun startBlankScreenTracking() {
        if (splashStartTimeMs == null) {
            splashStartTimeMs = clock.now().toEpochMilliseconds()
        }
    }

    private fun stopBlankScreenTracking() {
        splashStartTimeMs?.let { startMs ->
            val durationMs = clock.now().toEpochMilliseconds() - startMs
            // Example: a splash at 1,000 ms and content at 4,500 ms records 3,500. A zero or
            // negative span is dropped, and the start is cleared either way.
            if (durationMs > 0) {
                performanceCollector?.recordBlankScreenMs(durationMs)
            }
            splashStartTimeMs = null
        }
    }

    private suspend fun waitForContentComplete() {
        contentCompleteSignal.value = false
        while (!contentCompleteSignal.value) {
            delay(100)
        }
    }

    /**
     * Wait for video to complete with a timeout.
     * If timeout expires, automatically continues to the next item.
     */
    private suspend fun waitForContentComplete(timeoutSeconds: Int) {
        // The flag is reset before waiting, and the deadline is checked only every 100 ms, so the
        // wait can run up to about 100 ms past the limit. A completion ends it at the next check.
        contentCompleteSignal.value = false
        val deadline = clock.now() + timeoutSeconds.seconds
        while (!contentCompleteSignal.value) {
            delay(100)
            if (clock.now() > deadline) {
                logger.warn { "Content timed out after ${timeoutSeconds}s - auto-advancing playlist" }
                break
            }
        }
    }

    /**
     * Image and Web carry the item's duration, which may be null. Video carries none, while the
     * loop still times videos from item.duration.
     */
    private fun PlaylistItem.toDisplayContent(): DisplayContent = when (contentType) {
        ContentType.IMAGE -> DisplayContent.Image(
            url = url,
            duration = duration,
            playlistItemId = id,
            playlistItemDatabaseId = databaseId,
            assetId = assetId,
        )
        ContentType.VIDEO -> DisplayContent.Video(
            url = url,
            playlistItemId = id,
            playlistItemDatabaseId = databaseId,
            assetId = assetId,
        )
        ContentType.URL -> DisplayContent.Web(
            url = url,
            duration = duration,
            playlistItemId = id,
            playlistItemDatabaseId = databaseId,
            assetId = assetId,
        )
        // A YouTube item without youtube config throws IllegalStateException. Its duration
        // defaults to 30 when the item has no duration.
        ContentType.YOUTUBE -> {
            val ytConfig = this.youtube
                ?: error("YouTube content type requires youtube config")
            DisplayContent.YouTube(
                videoId = ytConfig.videoId,
                startTime = ytConfig.startTime,
                endTime = ytConfig.endTime,
                loop = ytConfig.loop,
                autoplay = ytConfig.autoplay,
                muted = ytConfig.muted,
                duration = duration ?: 30,
                playlistItemId = id,
                playlistItemDatabaseId = databaseId,
            )
        }
    }
}
