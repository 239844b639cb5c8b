/*
 * Serializable record of a typed, timestamped event tied to a command ID, carrying an arbitrary
 * JSON payload.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CacheEvent(
    val type: String,
    @SerialName("commandId")
    val commandId: String,
    val timestamp: Long,
    val payload: JsonElement
)
