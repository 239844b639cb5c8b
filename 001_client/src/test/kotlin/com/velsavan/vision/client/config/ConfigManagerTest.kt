/*
 * Runs against a real Mosquitto broker to check that ConfigManager still receives screen config
 * after the broker restarts and the client reconnects. Each groupId in a received config must
 * reach the GroupSubscriptionUpdater stub, which records it in a thread-safe list.
 */
package com.velsavan.vision.client.config

import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.createMqttClient
import com.velsavan.vision.client.testing.Mosquitto
import com.velsavan.vision.client.testing.waitUntil
import com.velsavan.vision.core.mqtt.Topics
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class ConfigManagerTest {
    @Test
    fun `config messages still reach the group subscription after the broker comes back`() {
        val broker = Mosquitto().start()
        val client = createMqttClient(MqttClientConfig(broker.url, "user", "pass", "screen-1", "acme", "screen-1", "pu-1"))
        val groups = CopyOnWriteArrayList<String?>()
        val scope = CoroutineScope(Dispatchers.Default)
        val topic = Topics.screenConfig("acme", "screen-1")
        // Publishes until the config arrives, since the subscription follows the connect.
        fun sendUntilReceived(groupId: String) = waitUntil(15_000) {
            runBlocking { client.publish(topic, """{"v":1,"groupId":"$groupId"}""".toByteArray()) }
            Thread.sleep(200)
            groupId in groups
        }
        try {
            runBlocking { client.connect() }
            ConfigManager(client, object : GroupSubscriptionUpdater {
                override suspend fun updateGroupSubscription(groupId: String?) { groups += groupId }
            }).start("acme", "screen-1", scope)
            sendUntilReceived("lobby-group")

            // Waits until the connection is seen as lost before the restart, so a real reconnect
            // happens.
            broker.stop()
            waitUntil { client.state.value != ConnectionState.Connected }
            broker.start()
            waitUntil(15_000) { client.state.value == ConnectionState.Connected }

            // A new groupId, so only a config received after the reconnect can end the wait.
            sendUntilReceived("hall")
        } finally {
            scope.cancel()
            runBlocking { client.disconnect() }
            broker.stop()
        }
    }
}
