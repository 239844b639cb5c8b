/*
 * Routes MQTT commands addressed to this screen or its group to the playlist engine, the overlay
 * engine, the cache and the screenshot and update services, and exposes what the screen should
 * show as StateFlows for the UI. start sets tenant, screen, group and scope, launches collectors
 * for incoming messages, playlist content and playlist state, and resubscribes whenever the client
 * reaches Connected. stop cancels those jobs and releases the cache lock. Each message is filtered
 * by topic, decoded, dropped when expired and dispatched by type; a failing command is logged and
 * counted, and later messages are still handled. The player UI registers its video position, seek,
 * pause and resume callbacks through the setters, and the controls skip any callback not yet set.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.client.cache.ContentCache
import com.velsavan.vision.client.config.GroupSubscriptionUpdater
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttMessage
import com.velsavan.vision.client.overlay.OverlayEngine
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.client.playback.PlaylistEngine
import com.velsavan.vision.client.playback.PlaylistState
import com.velsavan.vision.client.playback.PlaylistStorage
import com.velsavan.vision.client.screenshot.ScreenshotService
import com.velsavan.vision.client.update.UpdateManager
import com.velsavan.vision.core.model.AnnouncementType
import com.velsavan.vision.core.model.CacheAction
import com.velsavan.vision.core.model.CacheEvent
import com.velsavan.vision.core.model.CacheInventory
import com.velsavan.vision.core.model.Command
import com.velsavan.vision.core.model.CommandPayload
import com.velsavan.vision.core.model.CommandType
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.PurgeResult
import com.velsavan.vision.core.model.TransitionConfig
import com.velsavan.vision.core.mqtt.Topics
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Takes the server's commands from the screen's command topic (and its group's, once a group is
 * named) and turns them into what the player shows: playlists, single items, overlays, identify,
 * and the cache, screenshot, update, display mode and unpair actions.
 */
class CommandProcessor(
    private val mqttClient: MqttClient,
    internal val contentCache: ContentCache?,
    private val unpairHandler: UnpairHandler,
    private val playlistStorage: PlaylistStorage,
    private val desktopScreenshotService: ScreenshotService,
    private val updateManager: UpdateManager,
    private val portalUid: String,
) : GroupSubscriptionUpdater {

    /**
     * Unknown keys in commands are ignored, so extra server fields do not fail decoding; the same
     * instance also encodes the outgoing events.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The engine gets the same storage that handlePlaylist saves to and that startSavedPlaylist
     * reads the saved position from.
     */
    private val playlistEngine = PlaylistEngine().also { it.playlistStorage = playlistStorage }
    private val overlayEngine = OverlayEngine()

    /**
     * Stays Loading until handlePlaylistContent sets Showing or stopPlayback sets Clearing;
     * Showing always carries the cache-resolved content.
     */
    internal val _displayState = MutableStateFlow<DisplayState>(DisplayState.Loading)
    val displayState: StateFlow<DisplayState> = _displayState.asStateFlow()

    /**
     * The content as the server sent it (remote URLs), while displayState carries the resolved one.
     */
    internal val _currentDisplayContent = MutableStateFlow<DisplayContent?>(null)
    val currentDisplayContent: StateFlow<DisplayContent?> = _currentDisplayContent.asStateFlow()

    val currentTransition: StateFlow<TransitionConfig?> = playlistEngine.currentTransition
    val playlistState: StateFlow<PlaylistState> = playlistEngine.state

    /**
     * Mirrors playlistEngine.state through toControlState, via the collector that start launches.
     */
    private val _playbackControlState = MutableStateFlow(PlaybackControlState.IDLE)
    val playbackControlState: StateFlow<PlaybackControlState> = _playbackControlState.asStateFlow()

    /**
     * Set by the identify system action; the identifyJob launched with it runs endIdentifyAfter
     * after the requested seconds, or 10 by default.
     */
    internal val _identifyState = MutableStateFlow<IdentifyInfo?>(null)
    val identifyState: StateFlow<IdentifyInfo?> = _identifyState.asStateFlow()

    val activeOverlay: StateFlow<Overlay?> = overlayEngine.activeOverlay

    /**
     * Null until a display_mode action names a mode; an action without a mode leaves the last
     * value in place.
     */
    private val _requestedDisplayMode = MutableStateFlow<DisplayMode?>(null)
    val requestedDisplayMode: StateFlow<DisplayMode?> = _requestedDisplayMode.asStateFlow()

    /** The URL locked in the cache for the item on screen. */
    internal var currentDisplayUrl: String? = null

    /**
     * Player callbacks, null until the UI registers them; every call site uses ?.invoke, so an
     * unset callback is skipped and only the playlist engine is driven.
     */
    private var getCurrentVideoPosition: (() -> Long?)? = null
    private var seekVideoTo: ((Long) -> Unit)? = null
    private var pauseVideo: (() -> Unit)? = null
    internal var resumeVideo: (() -> Unit)? = null
    /**
     * Both optional: with none set, command errors and skips go unrecorded.
     */
    private var performanceCollector: PerformanceCollector? = null
    private var playbackTracker: PlaybackTracker? = null

    /**
     * Set by start and cleared by stop; the controls and handlers that launch work return early
     * while it is null.
     */
    private var scope: CoroutineScope? = null
    private var tenant: String? = null
    private var screenId: String? = null
    /**
     * Volatile because it is written by start and updateGroupSubscription and read by
     * processMessage and subscribeTopics, which can run on different coroutines.
     */
    @Volatile private var groupId: String? = null

    /**
     * Long-lived collectors from start. The three single jobs below each hold only the latest
     * command of their kind and are cancelled before being replaced.
     */
    private val jobs = mutableListOf<Job>()
    private var displayJob: Job? = null
    private var identifyJob: Job? = null
    private var updateEventJob: Job? = null

    companion object {
        internal val logger = KotlinLogging.logger {}
        private const val DEFAULT_IDENTIFY_SECONDS = 10
    }

    fun setGetCurrentVideoPosition(provider: () -> Long?) { getCurrentVideoPosition = provider }
    fun setSeekVideoTo(seek: (Long) -> Unit) { seekVideoTo = seek }
    fun setPauseVideo(pause: () -> Unit) { pauseVideo = pause }
    fun setResumeVideo(resume: () -> Unit) { resumeVideo = resume }
    fun setPlaybackTracker(tracker: PlaybackTracker) { playbackTracker = tracker }

    /**
     * The collector is shared with the playlist engine, so both report to the same one.
     */
    fun setPerformanceCollector(collector: PerformanceCollector) {
        performanceCollector = collector
        playlistEngine.performanceCollector = collector
    }

    /**
     * Starts taking commands. The topics are subscribed on every (re)connect, because the client
     * uses a clean session.
     */
    fun start(tenant: String, screenId: String, groupId: String?, scope: CoroutineScope) {
        this.scope = scope
        this.tenant = tenant
        this.screenId = screenId
        // A null groupId keeps a group set earlier, for example by updateGroupSubscription
        // arriving before start.
        this.groupId = groupId ?: this.groupId
        overlayEngine.start(scope)
        // Undispatched, so the collectors are registered before start returns.
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            mqttClient.messages.collect(MqttMessageCollector(this@CommandProcessor))
        }
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            playlistEngine.currentContent.collect(PlaylistContentCollector(this@CommandProcessor))
        }
        jobs += scope.launch(start = CoroutineStart.UNDISPATCHED) {
            playlistEngine.state.collect { _playbackControlState.value = it.toControlState() }
        }
        // Not undispatched and not waited on. It subscribes each time the state reaches Connected,
        // so every reconnect subscribes again.
        jobs += scope.launch {
            mqttClient.state.filter { it == ConnectionState.Connected }.collect { subscribeTopics() }
        }
    }

    /**
     * Cancels the collectors and the display, identify and update-event jobs, stops both engines
     * and drops the cache lock. The flows keep their last values.
     */
    fun stop() {
        jobs.forEach { it.cancel() }
        jobs.clear()
        displayJob?.cancel()
        identifyJob?.cancel()
        updateEventJob?.cancel()
        playlistEngine.stop()
        overlayEngine.stop()
        // Unlocked here because resolveContent, which would normally unlock it on the next item,
        // will not run again.
        currentDisplayUrl?.let { contentCache?.unlock(it) }
        currentDisplayUrl = null
        // With scope null, controls and scope-dependent commands return early until start runs
        // again.
        scope = null
    }

    /**
     * Plays the playlist saved by an earlier PLAYLIST command, from its saved position when that
     * position belongs to it.
     */
    fun startSavedPlaylist(scope: CoroutineScope) {
        // Nothing saved means nothing plays and the display state stays as it is.
        val playlist = playlistStorage.load() ?: return
        // Preloads every item of every block, not only the blocks scheduled now.
        contentCache?.preload(playlist.blocks.flatMap { it.items })
        val position = playlistStorage.loadPosition()
        // A position saved for a different playlist id is ignored, and playback starts from the
        // beginning.
        if (position != null && position.playlistId == playlist.id) {
            playlistEngine.startFromPosition(playlist, position, scope)
        } else {
            playlistEngine.start(playlist, scope)
        }
    }

    override suspend fun updateGroupSubscription(groupId: String?) {
        val oldGroupId = this.groupId
        // Setting the same group again, including null to null, does nothing.
        if (groupId == oldGroupId) return
        // Stored before the tenant check, so a call that comes before start is kept and used once
        // start subscribes.
        this.groupId = groupId
        val tenant = tenant ?: return
        // The old group is unsubscribed before the new one is subscribed, so there is no window
        // where both are on.
        oldGroupId?.let { mqttClient.unsubscribe(Topics.groupCommands(tenant, it)) }
        groupId?.let { mqttClient.subscribe(Topics.groupCommands(tenant, it)) }
        logger.info { "Group subscription changed: $oldGroupId -> $groupId" }
    }

    /**
     * Runs on every Connected state; until start has set tenant and screenId it subscribes
     * nothing.
     */
    private suspend fun subscribeTopics() {
        val tenant = tenant ?: return
        val screenId = screenId ?: return
        mqttClient.subscribe(Topics.commands(tenant, screenId))
        groupId?.let { mqttClient.subscribe(Topics.groupCommands(tenant, it)) }
        logger.info { "Subscribed to commands of screen $screenId (group $groupId)" }
    }

    // ---------- Controls ----------

    fun pause() {
        // The position is read from the player before the player pauses, and the engine keeps it
        // for resume.
        playlistEngine.pause(getCurrentVideoPosition?.invoke())
        pauseVideo?.invoke()
    }

    fun resume() {
        val scope = scope ?: return
        // The engine returns a position to seek to, or null for no seek. The seek is applied
        // before the player resumes, so playback restarts at that point.
        val seekPositionMs = playlistEngine.resume(scope)
        seekPositionMs?.let { seekVideoTo?.invoke(it) }
        resumeVideo?.invoke()
    }

    fun next() {
        val scope = scope ?: return
        // The skip is recorded before the engine moves, the same way for next and previous.
        playbackTracker?.trackSkip()
        playlistEngine.next(scope)
    }

    fun previous() {
        val scope = scope ?: return
        playbackTracker?.trackSkip()
        playlistEngine.previous(scope)
    }

    /**
     * Unlike stop, the collectors keep running and the shown URL stays locked; only the playlist
     * ends and the screen goes to Clearing.
     */
    fun stopPlayback() {
        playlistEngine.stop()
        _currentDisplayContent.value = null
        _displayState.value = DisplayState.Clearing
    }

    /** The player finished the current video: the playlist moves on. */
    fun onVideoEnded() {
        playlistEngine.onContentComplete()
    }

    /** The user paused the video in the player itself. */
    suspend fun onUserPausedVideo() {
        // Unlike pause, the player is not told to pause, because it already has; the engine still
        // records the position.
        playlistEngine.pause(getCurrentVideoPosition?.invoke())
    }

    /** The user resumed the video in the player itself; it goes on from where it stands. */
    suspend fun onUserResumedVideo() {
        val scope = scope ?: return
        // Unlike resume, the returned seek position is ignored, since the player continues from
        // where it stands.
        playlistEngine.resume(scope)
    }

    // ---------- Commands ----------

    internal suspend fun processMessage(message: MqttMessage) {
        val tenant = tenant ?: return
        val screenId = screenId ?: return
        // Rebuilt for every message, so a group change takes effect on the next message without a
        // restart.
        val groupTopic = groupId?.let { Topics.groupCommands(tenant, it) }
        // Only this screen's command topic and the current group's topic are handled. A message on
        // the old group's topic that arrives after a change is dropped here.
        if (message.topic != Topics.commands(tenant, screenId) && message.topic != groupTopic) return
        try {
            // The payload bytes are read as UTF-8 into the Command envelope; its payload element
            // is decoded again for each type by decode.
            val command = json.decodeFromString(Command.serializer(), message.payload.decodeToString())
            // Expired commands are logged and dropped before any handler runs.
            if (command.isExpired()) {
                logger.warn { "Dropping expired command ${command.id} (${command.type})" }
                return
            }
            logger.info { "Command ${command.id}: ${command.type}" }
            when (command.type) {
                CommandType.PLAYLIST -> handlePlaylist(decode(command, CommandPayload.Playlist.serializer()))
                CommandType.DISPLAY -> handleDisplay(decode(command, CommandPayload.Display.serializer()))
                CommandType.ANNOUNCEMENT ->
                    handleAnnouncement(command.id, decode(command, CommandPayload.Announcement.serializer()))
                CommandType.SYSTEM -> handleSystem(command.id, decode(command, CommandPayload.System.serializer()))
                CommandType.CACHE -> handleCache(command.id, decode(command, CommandPayload.Cache.serializer()))
                CommandType.UNPAIR -> {
                    val reason = decode(command, CommandPayload.Unpair.serializer()).reason
                    // Launched apart from the command collector, which the unpair may stop.
                    scope?.launch { unpairHandler.onUnpair(reason) }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Failed to process command on ${message.topic}" }
            performanceCollector?.recordError()
        }
    }

    /**
     * A missing payload is decoded as an empty object, so a payload type whose fields all have
     * defaults still decodes; any other type throws into processMessage's catch.
     */
    private fun <T> decode(command: Command, serializer: KSerializer<T>): T =
        json.decodeFromJsonElement(serializer, command.payload ?: JsonObject(emptyMap()))

    private fun handlePlaylist(payload: CommandPayload.Playlist) {
        val scope = scope ?: return
        val playlist = payload.toPlaylist()
        // Cancels a pending display timer so it cannot fire over the new playlist.
        displayJob?.cancel()
        // Saved before playback starts, so startSavedPlaylist can restore it after a restart.
        playlistStorage.save(playlist)
        contentCache?.preload(playlist.blocks.flatMap { it.items })
        // The playlist's overlays replace those of any earlier playlist.
        overlayEngine.setOverlays(payload.overlays)
        // A playing or paused engine takes the new playlist in place. In any other state it starts
        // from the beginning.
        when (playlistEngine.state.value) {
            is PlaylistState.Playing, is PlaylistState.Paused -> playlistEngine.updatePlaylist(playlist, scope)
            else -> playlistEngine.start(playlist, scope)
        }
    }

    /** Content from the playlist engine (or a display command) goes on screen. */
    internal suspend fun handlePlaylistContent(content: DisplayContent) {
        // The raw content is published first. The resolved content follows once the cache lookup,
        // which may suspend, returns.
        _currentDisplayContent.value = content
        _displayState.value = DisplayState.Showing(resolveContent(content))
    }

    /**
     * Cacheable content gets its cached URL, locked while it is on screen; the URL shown before
     * is unlocked.
     */
    private suspend fun resolveContent(content: DisplayContent): DisplayContent {
        // Without a cache the content passes through unchanged and nothing is locked.
        val cache = contentCache ?: return content
        val (url, contentType) = when (content) {
            is DisplayContent.Image -> content.url to ContentType.IMAGE
            is DisplayContent.Video -> content.url to ContentType.VIDEO
            else -> null to null
        }
        // The previous URL is unlocked only when it differs, so an image shown twice in a row
        // stays locked the whole time.
        currentDisplayUrl?.takeIf { it != url }?.let { cache.unlock(it) }
        // Web and YouTube content set it to null after the previous URL is unlocked, so no media
        // stays locked behind them.
        currentDisplayUrl = url
        if (url == null || contentType == null) return content
        // Locked before resolving; locked entries are spared by eviction and purges, so the file
        // stays put while it is shown.
        cache.lock(url)
        // Gives the local file path when the item is cached, and otherwise the remote URL.
        val localUrl = cache.resolveUrl(url, contentType)
        return when (content) {
            is DisplayContent.Image -> content.copy(url = localUrl)
            is DisplayContent.Video -> content.copy(url = localUrl)
            else -> content
        }
    }

    private suspend fun handleDisplay(payload: CommandPayload.Display) {
        val scope = scope ?: return
        // A single item replaces any playlist and any earlier display timer.
        displayJob?.cancel()
        playlistEngine.stop()
        val content = when (payload.contentType) {
            ContentType.IMAGE -> DisplayContent.Image(url = payload.url, duration = payload.duration)
            ContentType.VIDEO -> DisplayContent.Video(url = payload.url)
            ContentType.URL -> DisplayContent.Web(url = payload.url, duration = payload.duration)
            // The video id is the text after "v=" up to the next "&": "watch?v=abc&t=5" gives
            // "abc". A URL without "v=" passes whole, because substringAfter returns the input
            // when the delimiter is missing.
            ContentType.YOUTUBE -> DisplayContent.YouTube(
                videoId = payload.url.substringAfter("v=").substringBefore("&"),
                duration = payload.duration ?: 30,
            )
        }
        handlePlaylistContent(content)
        // Without a duration no timer is launched, and the item stays until another command
        // replaces it.
        payload.duration?.let { seconds ->
            displayJob = scope.launch { resetSplashAfter(seconds, payload) }
        }
    }

    private fun handleAnnouncement(commandId: String, payload: CommandPayload.Announcement) {
        val overlay = Overlay(
            id = commandId,
            message = payload.message,
            style = payload.style ?: payload.type.defaultStyle(),
            layer = if (payload.type == AnnouncementType.EMERGENCY) OverlayLayer.EMERGENCY else OverlayLayer.ANNOUNCEMENT,
            durationSeconds = (payload.durationMs / 1000).toInt(),
            weight = 0,
        )
        overlayEngine.injectAnnouncement(overlay, payload.durationMs)
    }

    private fun handleSystem(commandId: String, payload: CommandPayload.System) {
        // Every action, display_mode included, is ignored while stopped.
        val scope = scope ?: return
        when (payload.action) {
            "identify" -> {
                // A new identify cancels the previous timer and pauses the video before showing.
                identifyJob?.cancel()
                pauseVideo?.invoke()
                _identifyState.value = IdentifyInfo(
                    screenName = payload.screenName ?: "",
                    screenPublicId = payload.screenPublicId ?: screenId.orEmpty(),
                    tenantName = payload.tenantName ?: "",
                )
                identifyJob = scope.launch { endIdentifyAfter(payload.duration ?: DEFAULT_IDENTIFY_SECONDS) }
            }
            "screenshot" -> {
                // logger.warn returns Unit, so this returns from the handler right after logging.
                val uploadUrl = payload.uploadUrl ?: return logger.warn { "Screenshot command without upload_url" }
                // Captured off the command collector. Only a successful upload publishes the
                // event; a failure sends nothing.
                scope.launch {
                    if (desktopScreenshotService.captureAndUpload(uploadUrl)) {
                        val event = ScreenshotReadyEvent(
                            command_id = commandId,
                            portal_uid = portalUid,
                            screenshot_url = payload.screenshotUrl ?: uploadUrl,
                        )
                        publishEvent(json.encodeToString(ScreenshotReadyEvent.serializer(), event))
                    }
                }
            }
            "update" -> {
                val version = payload.version
                val downloadUrl = payload.downloadUrl
                if (version == null || downloadUrl == null) {
                    return logger.warn { "Update command without version or download_url" }
                }
                // Only the latest update command reports progress; an earlier listener is
                // cancelled.
                updateEventJob?.cancel()
                // The current state is skipped: it belongs to an earlier update. Unconfined and
                // buffered, each state is taken as it is set, so states that pass while an event
                // is being published are not conflated away.
                updateEventJob = scope.launch(Dispatchers.Unconfined, start = CoroutineStart.UNDISPATCHED) {
                    updateManager.state.drop(1).buffer(Channel.UNLIMITED)
                        .collect(UpdateEventCollector(this@CommandProcessor, commandId, version))
                }
                // Launched separately, so the command collector is not held while the update is
                // handled.
                scope.launch {
                    updateManager.handleUpdateCommand(
                        version, downloadUrl, payload.mandatory ?: false, payload.scheduledAt, payload.checksum,
                    )
                }
            }
            "display_mode" -> payload.displayMode?.let { _requestedDisplayMode.value = it }
            else -> logger.warn { "Unknown system action: ${payload.action}" }
        }
    }

    private suspend fun handleCache(commandId: String, payload: CommandPayload.Cache) {
        // Without a cache, every cache command only logs.
        val cache = contentCache ?: return logger.warn { "Cache command without a content cache" }
        when (payload.action) {
            // A command without an action changes the settings, passing each field as given, null
            // where absent.
            null -> cache.updateCacheSettings(payload.enabled, payload.maxSizeBytes, payload.maxConcurrentDownloads)
            // Purge results and the inventory go back as events tagged with the command id, so the
            // server can match them to its request.
            CacheAction.PURGE_ALL ->
                publishCacheEvent("cache_purged", commandId, json.encodeToJsonElement(PurgeResult.serializer(), cache.purgeAll()))
            CacheAction.PURGE_URL -> {
                val url = payload.url ?: return logger.warn { "purge_url without url" }
                publishCacheEvent("cache_purged", commandId, json.encodeToJsonElement(PurgeResult.serializer(), cache.purge(url)))
            }
            CacheAction.GET_INVENTORY ->
                publishCacheEvent("cache_inventory", commandId, json.encodeToJsonElement(CacheInventory.serializer(), cache.getInventory()))
        }
    }

    private suspend fun publishCacheEvent(type: String, commandId: String, payload: JsonElement) {
        // Timestamped in epoch milliseconds at publish time.
        val event = CacheEvent(type, commandId, Clock.System.now().toEpochMilliseconds(), payload)
        publishEvent(json.encodeToString(CacheEvent.serializer(), event))
        logger.info(CacheEventMessage(type, eventsTopic()))
    }

    /** Update progress, in the same event form as the cache events. */
    internal suspend fun publishUpdateEvent(commandId: String, eventType: String, version: String, errorMessage: String?) {
        val payload = buildJsonObject {
            put("version", version)
            // An absent errorMessage is written as JSON null, so the key is always present.
            put("errorMessage", errorMessage)
        }
        val event = CacheEvent(eventType, commandId, Clock.System.now().toEpochMilliseconds(), payload)
        publishEvent(json.encodeToString(CacheEvent.serializer(), event))
    }

    private fun eventsTopic(): String = Topics.events(tenant.orEmpty(), screenId.orEmpty())

    private suspend fun publishEvent(text: String) {
        mqttClient.publish(eventsTopic(), text.encodeToByteArray())
    }

    /**
     * Exhaustive over the engine states; a new state needs a control state here.
     */
    private fun PlaylistState.toControlState(): PlaybackControlState = when (this) {
        is PlaylistState.Playing -> PlaybackControlState.PLAYING
        is PlaylistState.Paused -> PlaybackControlState.PAUSED
        is PlaylistState.Stopped -> PlaybackControlState.STOPPED
        PlaylistState.Idle -> PlaybackControlState.IDLE
    }
}
