/*
 * Listens for per-screen configuration messages over MQTT and passes each decoded group id to a
 * GroupSubscriptionUpdater. start records the tenant and screen, then launches one coroutine in
 * the caller's scope that collects the shared message flow. Once that collection is attached, a
 * child coroutine subscribes to the config topic whenever the connection state reports Connected.
 * stop cancels that coroutine and clears the stored ids. Malformed payloads are logged and
 * dropped, so one bad message does not end collection.
 */
package com.velsavan.vision.client.config

import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.core.mqtt.Topics
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ConfigManager(
    private val mqttClient: MqttClient,
    private val groupSubscriptionUpdater: GroupSubscriptionUpdater,
    private val json: Json = Json { ignoreUnknownKeys = true }
) {
    // Holds the collector launched by start so that stop can cancel it, together with its
    // resubscribing child.
    private var configJob: Job? = null
    private var currentTenant: String? = null
    private var currentScreenId: String? = null

    fun start(tenant: String, screenId: String, scope: CoroutineScope) {
        currentTenant = tenant
        currentScreenId = screenId

        val configTopic = Topics.screenConfig(tenant, screenId)

        // The message flow is shared across topics, so the filter below keeps only this screen's
        // config topic. The topic is subscribed on every (re)connect, because the client uses a
        // clean session.
        configJob = scope.launch {
            mqttClient.messages
                .onSubscription {
                    // Watching the connection starts only after the collector is attached, so
                    // messages that arrive after the first subscribe are not missed.
                    launch {
                        mqttClient.state.filter { it == ConnectionState.Connected }.collect {
                            mqttClient.subscribe(configTopic)
                            logger.info { "Subscribed to config topic: $configTopic" }
                        }
                    }
                }
                .filter { it.topic == configTopic }
                .collect { message ->
                    handleConfigMessage(message.payload)
                }
        }
    }

    fun stop() {
        configJob?.cancel()
        configJob = null
        currentTenant = null
        currentScreenId = null
    }

    private suspend fun handleConfigMessage(payload: ByteArray) {
        try {
            val config = json.decodeFromString<MqttScreenConfig>(payload.decodeToString())
            logger.info { "Received config update: groupId=${config.groupId}" }
            groupSubscriptionUpdater.updateGroupSubscription(config.groupId)
        } catch (e: Exception) {
            logger.warn(e) { "Failed to parse config message" }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
