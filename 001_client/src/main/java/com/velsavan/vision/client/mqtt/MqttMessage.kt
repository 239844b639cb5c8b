/*
 * Pairs a topic with a raw payload and compares payloads by their content, not by array identity.
 */
package com.velsavan.vision.client.mqtt

data class MqttMessage(
    val topic: String,
    val payload: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false
        other as MqttMessage
        return topic == other.topic && payload.contentEquals(other.payload)
    }

    /**
     * Hashes the payload contents so that messages equal under equals also hash alike.
     */
    override fun hashCode(): Int {
        var result = topic.hashCode()
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
