/*
 * Runs PlaybackTracker end to end against a local mosquitto broker. A content change recorded
 * while the MQTT client is offline is stored first. After connecting, it is published as one batch
 * on the screen's playback topic and then removed from the store. A hand-moved TestClock fixes the
 * event's start and end times exactly. A separate observer client subscribed to that topic
 * collects the published payloads so the test can decode them.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.createMqttClient
import com.velsavan.vision.client.testing.Mosquitto
import com.velsavan.vision.client.testing.TestClock
import com.velsavan.vision.client.testing.waitUntil
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.PlaybackEvent
import com.velsavan.vision.core.model.PlaybackEventBatch
import com.velsavan.vision.core.mqtt.Topics
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlaybackTrackerTest {
    @Test
    fun `finished playbacks are stored and published as a batch once connected`(@TempDir dir: Path) {
        Mosquitto().start().use { broker ->
            val config = MqttClientConfig(broker.url, "user", "pass", "screen-1", "acme", "screen-1", "pu-1")
            val (observer, received) = broker.observe(Topics.playback("acme", "screen-1"))
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
            // The clock moves only when the test advances it, so the recorded start and end times
            // can be asserted exactly.
            val clock = TestClock(Instant.parse("2025-01-04T10:00:00Z"))
            val store = PlaybackEventStore(dir.toString())
            val content = MutableStateFlow<DisplayContent?>(null)
            val client = createMqttClient(config)
            try {
                PlaybackTracker(content, store, clock).start(client, config, scope)

                // Recorded while offline: the web page for 7 s, then the splash (not tracked).
                content.value = DisplayContent.Web(url = "https://x/page", playlistItemDatabaseId = 9, assetId = "as-9")
                // Advancing by 7 s before the switch gives endedAt = start + 7000 and a duration
                // of 7.
                clock.time += 7.seconds
                content.value = DisplayContent.Splash()
                // One stored row proves the finished item was persisted while no connection
                // existed yet.
                waitUntil { store.count() == 1 }

                // The client connects only now, so the batch that arrives must have come from the
                // store rather than being sent at record time.
                runBlocking { client.connect() }

                // poll waits up to 10 s for the first payload, and the !! fails the test if none
                // arrives.
                val batch = Json.decodeFromString<PlaybackEventBatch>(received.poll(10, TimeUnit.SECONDS)!!)
                val start = Instant.parse("2025-01-04T10:00:00Z").toEpochMilliseconds()
                assertEquals(
                    PlaybackEventBatch("pu-1", listOf(PlaybackEvent("as-9", 9, "url", "https://x/page", start, start + 7_000, 7))),
                    batch,
                )
                // The store empties once the batch has been published, so sent events are deleted.
                waitUntil { store.count() == 0 }
            } finally {
                runBlocking { client.disconnect() }
                observer.disconnect()
                scope.cancel()
            }
        }
    }
}
