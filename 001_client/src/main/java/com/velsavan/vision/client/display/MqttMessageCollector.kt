/*
 * A flow collector that passes each received MQTT message to processMessage. Upstream emission
 * waits until that call returns.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.client.mqtt.MqttMessage
import kotlinx.coroutines.flow.FlowCollector

internal class MqttMessageCollector(private val processor: CommandProcessor) :
    FlowCollector<MqttMessage> {
    override suspend fun emit(value: MqttMessage) {
        processor.processMessage(value)
    }
}
