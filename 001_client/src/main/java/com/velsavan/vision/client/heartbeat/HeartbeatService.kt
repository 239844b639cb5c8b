/*
 * Publishes this screen's status heartbeats over MQTT, both every 30 seconds while connected and
 * right away for events. start launches one coroutine that sends a first heartbeat if connected
 * and then loops, waiting up to 30 seconds on a conflated reset channel. publishEventHeartbeat
 * sends an event heartbeat and signals that channel, so the next periodic one comes a full 30
 * seconds later. Events other than SHUTDOWN must first take a token from the TokenBucket. Each
 * heartbeat reads the caller-set provider lambdas at publish time, and any provider left null
 * gives a null field.
 */
package com.velsavan.vision.client.heartbeat

import com.velsavan.vision.client.cache.ContentCache
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.core.model.Heartbeat
import com.velsavan.vision.core.model.HeartbeatCacheStats
import com.velsavan.vision.core.model.HeartbeatTrigger
import com.velsavan.vision.core.model.PerformanceMetrics
import com.velsavan.vision.core.model.Platform
import com.velsavan.vision.core.model.PlaybackState
import com.velsavan.vision.core.model.ScreenStatus
import com.velsavan.vision.core.model.UpdateStatus
import com.velsavan.vision.core.mqtt.Topics

import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json

@OptIn(ExperimentalTime::class)
class HeartbeatService(
    private val mqttClient: MqttClient,
    private val config: MqttClientConfig,
    private val appVersion: String,
    private val platform: Platform,
    private val platformKey: String? = null,
    private val contentCache: ContentCache? = null,
    private val tokenBucket: TokenBucket = TokenBucket(),
) {
    /**
     * Holds the running loop; start does nothing while it is active, and stop clears it so a later
     * start can launch a new loop.
     */
    private var job: Job? = null
    private val json =
        Json {
            // Properties still at their declared default values are left out of the JSON payload.
            encodeDefaults = false
        }

    /**
     * These providers are read on every publish, so they can be set or replaced after start; an
     * unset one leaves its heartbeat field null.
     */
    var playbackStateProvider: (() -> PlaybackState)? = null
    var appUptimeSecondsProvider: (() -> Long)? = null
    var deviceUptimeSecondsProvider: (() -> Long)? = null
    var currentPlaylistItemIdProvider: (() -> Int?)? = null
    var updateStatusProvider: (() -> UpdateStatus)? = null
    var availableVersionProvider: (() -> String?)? = null
    var currentPlaylistProvider: (() -> Pair<String, Int>?)? = null
    var performanceProvider: (() -> PerformanceMetrics?)? = null

    /**
     * Conflated, so several resets before the loop receives collapse into one, and trySend does
     * not suspend the caller.
     */
    private val resetChannel = Channel<Unit>(Channel.CONFLATED)

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        job = scope.launch {
            // Send an initial heartbeat right away if connected
            if (mqttClient.state.value == ConnectionState.Connected) {
                publishHeartbeat()
            }

            while (isActive) {
                // Wait 30s for next periodic heartbeat, or get reset by publishEventHeartbeat()
                val received = withTimeoutOrNull(30.seconds) { resetChannel.receive() }
                // If the link is down when the wait ends, this round is skipped and the next try
                // is another 30 seconds later.
                if (received == null && mqttClient.state.value == ConnectionState.Connected) {
                    // 30s elapsed = no event heartbeat → send periodic
                    publishHeartbeat()
                }
                // If a reset was received, silently restart the 30s delay
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    suspend fun publishEventHeartbeat(trigger: HeartbeatTrigger) {
        // A dropped event while disconnected spends no token.
        if (mqttClient.state.value != ConnectionState.Connected) return

        // SHUTDOWN always immediate; other triggers check rate limit
        if (trigger != HeartbeatTrigger.SHUTDOWN) {
            // With the default bucket, at most three event heartbeats go out in a burst, then
            // about one per 10 seconds.
            if (!tokenBucket.tryConsume()) return
        }

        publishHeartbeat(trigger)

        // SHUTDOWN does not restart the periodic wait.
        if (trigger != HeartbeatTrigger.SHUTDOWN) {
            resetChannel.trySend(Unit)
        }
    }

    @OptIn(ExperimentalTime::class)
    private suspend fun publishHeartbeat(trigger: HeartbeatTrigger = HeartbeatTrigger.PERIODIC) {
        // Copies a snapshot of the cache counters, or null when no cache was given.
        val cacheStats = contentCache?.let { cache ->
            cache.stats.let { stats ->
                HeartbeatCacheStats(
                    sizeBytes = stats.totalSizeBytes,
                    maxSizeBytes = stats.maxSizeBytes,
                    entryCount = stats.entryCount,
                    hits = stats.hits,
                    misses = stats.misses,
                    hitRate = stats.hitRate,
                    downloads = stats.downloads,
                    downloadFailures = stats.downloadFailures,
                    evictions = stats.evictions,
                    cacheableDisplays = stats.cacheableDisplays,
                    nonCacheableDisplays = stats.nonCacheableDisplays,
                )
            }
        }
        val playbackState = playbackStateProvider?.invoke()
        // Suppress playlistItemId when stopped
        val playlistItemId = if (playbackState != PlaybackState.STOPPED) {
            currentPlaylistItemIdProvider?.invoke()
        } else null
        // The pair's first value is the playlist id and the second is its version.
        val playlistInfo = currentPlaylistProvider?.invoke()
        val heartbeat =
            Heartbeat(
                screenId = config.screenId,
                portalUid = config.portalUid,
                timestamp = Clock.System.now().toEpochMilliseconds(),
                status = if (trigger == HeartbeatTrigger.SHUTDOWN) ScreenStatus.OFFLINE else ScreenStatus.ONLINE,
                appVersion = appVersion,
                platform = platform,
                platformKey = platformKey,
                playbackState = playbackState,
                cache = cacheStats,
                appUptimeSeconds = appUptimeSecondsProvider?.invoke(),
                deviceUptimeSeconds = deviceUptimeSecondsProvider?.invoke(),
                currentPlaylistItemId = playlistItemId,
                updateStatus = updateStatusProvider?.invoke(),
                availableVersion = availableVersionProvider?.invoke(),
                currentPlaylistId = playlistInfo?.first,
                currentPlaylistVersion = playlistInfo?.second,
                trigger = trigger,
                performance = performanceProvider?.invoke(),
            )
        val payload = json.encodeToString(Heartbeat.serializer(), heartbeat).encodeToByteArray()
        val topic = Topics.heartbeat(config.tenant, config.screenId)
        // SHUTDOWN heartbeats use QoS 1
        val qos = if (trigger == HeartbeatTrigger.SHUTDOWN) 1 else 0
        // All heartbeats other than SHUTDOWN, including event ones, go out at QoS 0.
        mqttClient.publish(topic, payload, qos = qos)
    }
}
