/*
 * Tests the MQTT client's recovery against a broker process that is stopped and restarted, and
 * checks ReconnectStrategy's back-off delays without any network.
 */
package com.velsavan.vision.client.mqtt

import com.velsavan.vision.client.testing.Mosquitto
import com.velsavan.vision.client.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReconnectTest {
    @Test
    fun `the client reconnects by itself after the broker comes back`() {
        val broker = Mosquitto().start()
        val client = createMqttClient(MqttClientConfig(broker.url, "user", "pass", "screen-1", "acme", "screen-1", "pu-1"))
        try {
            runBlocking { client.connect() }
            assertEquals(ConnectionState.Connected, client.state.value)

            broker.stop()
            // Waits until the client sees the loss before restarting, so the final check cannot
            // pass on the old Connected state.
            waitUntil { client.state.value != ConnectionState.Connected }
            broker.start()

            // A longer bound than the other wait, leaving room for back-off between attempts.
            waitUntil(15_000) { client.state.value == ConnectionState.Connected }
        } finally {
            runBlocking { client.disconnect() }
            broker.stop()
        }
    }

    @Test
    fun `back-off doubles from one second up to a minute, with at most a quarter of jitter`() {
        // The base doubles from 1000 ms per attempt and caps at 60000 ms: attempt 7 would be 64000
        // and attempt 30 far more, and both are clipped. Each delay may add up to a quarter of the
        // base, e.g. 4000 to 5000 ms for attempt 3.
        for ((attempt, baseMs) in listOf(1 to 1_000L, 2 to 2_000L, 3 to 4_000L, 7 to 60_000L, 30 to 60_000L)) {
            val delayMs = ReconnectStrategy.delayForAttempt(attempt).inWholeMilliseconds
            assertTrue(delayMs in baseMs..baseMs + baseMs / 4, "attempt $attempt gave $delayMs ms")
        }
    }
}
