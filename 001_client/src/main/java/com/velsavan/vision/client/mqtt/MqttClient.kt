/*
 * Client contract where connection state and incoming messages are observed as flows, while
 * connection, publishing and subscription calls suspend and default to QoS 1.
 */
package com.velsavan.vision.client.mqtt

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface MqttClient {
    val state: StateFlow<ConnectionState>
    val messages: SharedFlow<MqttMessage>
    val authFailureEvent: SharedFlow<Unit>

    suspend fun connect()
    suspend fun disconnect()
    suspend fun publish(topic: String, payload: ByteArray, qos: Int = 1)
    suspend fun subscribe(topic: String, qos: Int = 1)
    suspend fun unsubscribe(topic: String)
    fun resetAuthFailures()
}
