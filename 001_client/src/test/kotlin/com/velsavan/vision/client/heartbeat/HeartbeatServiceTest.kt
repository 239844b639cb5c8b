/*
 * Checks HeartbeatService against a real broker. The service publishes on the screen's heartbeat
 * topic, and an observer client queues every payload for the tests to decode as Heartbeat. One
 * broker, one screen client and one observer serve both tests; they are started in startBroker and
 * shut down in stopBroker. Each test builds its own service whose providers return fixed values,
 * so heartbeat fields can be compared with them.
 */
package com.velsavan.vision.client.heartbeat

import com.velsavan.vision.client.cache.CacheConfig
import com.velsavan.vision.client.cache.CacheStorage
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.createMqttClient
import com.velsavan.vision.client.testing.Mosquitto
import com.velsavan.vision.core.model.Heartbeat
import com.velsavan.vision.core.model.HeartbeatTrigger
import com.velsavan.vision.core.model.Platform
import com.velsavan.vision.core.model.PlaybackState
import com.velsavan.vision.core.model.ScreenStatus
import com.velsavan.vision.core.mqtt.Topics
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.eclipse.paho.client.mqttv3.MqttClient
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

/**
 * PER_CLASS lets the lifecycle methods be plain members and keeps the broker, client and observer
 * shared across tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HeartbeatServiceTest {
    private val broker = Mosquitto()
    /**
     * Lazy, so broker.url is first read when connect runs in startBroker, after broker.start().
     */
    private val config by lazy { MqttClientConfig(broker.url, "user", "pass", "screen-1", "acme", "screen-1", "pu-1") }
    private val client by lazy { createMqttClient(config) }
    private lateinit var observer: MqttClient
    private lateinit var received: LinkedBlockingQueue<String>
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val json = Json { ignoreUnknownKeys = true }

    @TempDir
    lateinit var dir: Path

    @BeforeAll
    fun startBroker() {
        broker.start()
        // observe yields the observer client and the queue its messages land in.
        broker.observe(Topics.heartbeat("acme", "screen-1")).let { (c, q) -> observer = c; received = q }
        runBlocking { client.connect() }
    }

    @AfterAll
    fun stopBroker() {
        // The scope is cancelled first, so no periodic heartbeat is sent while the client
        // disconnects.
        scope.cancel()
        runBlocking { client.disconnect() }
        observer.disconnect()
        broker.stop()
    }

    /**
     * A fresh service with a 5_000-byte cache limit and fixed providers: item 42, playlist pl-1 at
     * version 7, no available version.
     */
    private fun service(state: PlaybackState) = HeartbeatService(
        client, config, "1.2.3", Platform.DESKTOP, "linux-amd64",
        contentCache = ContentCacheImpl(
            CacheStorage(dir.toString()),
            CacheConfig(maxSizeBytes = 5_000, cacheDir = "unused"),
        ),
    ).apply {
        playbackStateProvider = { state }
        currentPlaylistItemIdProvider = { 42 }
        currentPlaylistProvider = { "pl-1" to 7 }
        availableVersionProvider = { null }
    }

    /**
     * Waits up to ten seconds for the next payload; a missing one fails on the !!.
     */
    private fun nextHeartbeat() = json.decodeFromString<Heartbeat>(received.poll(10, TimeUnit.SECONDS)!!)

    @Test
    fun `publishes a heartbeat with playback, playlist and cache state on start`() {
        // The queue is shared with the other test, so old heartbeats are dropped first.
        received.clear()
        val service = service(PlaybackState.PLAYING)
        service.start(scope)

        // The first heartbeat after start is the periodic one.
        val hb = nextHeartbeat()
        // Stopped right away, so no further periodic heartbeats reach the shared queue.
        service.stop()
        assertEquals(ScreenStatus.ONLINE, hb.status)
        assertEquals("pu-1", hb.portalUid)
        assertEquals(PlaybackState.PLAYING, hb.playbackState)
        assertEquals(42, hb.currentPlaylistItemId)
        assertEquals("pl-1", hb.currentPlaylistId)
        assertEquals(7, hb.currentPlaylistVersion)
        assertEquals(5_000, hb.cache!!.maxSizeBytes)
        assertEquals(HeartbeatTrigger.PERIODIC, hb.trigger)
    }

    @Test
    fun `a shutdown heartbeat reports offline and a stopped screen has no current item`() {
        received.clear()
        // Published directly, without start; STOPPED playback drops the current item id even
        // though the provider returns 42.
        runBlocking { service(PlaybackState.STOPPED).publishEventHeartbeat(HeartbeatTrigger.SHUTDOWN) }

        val hb = nextHeartbeat()
        assertEquals(ScreenStatus.OFFLINE, hb.status)
        assertEquals(HeartbeatTrigger.SHUTDOWN, hb.trigger)
        assertNull(hb.currentPlaylistItemId)
    }
}
