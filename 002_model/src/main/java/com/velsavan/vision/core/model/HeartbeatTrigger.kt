/*
 * Serializable heartbeat causes; @SerialName makes each one encode as a lowercase snake_case
 * string, not as its constant name.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HeartbeatTrigger {
    @SerialName("periodic") PERIODIC,
    @SerialName("item_change") ITEM_CHANGE,
    @SerialName("playback_state") PLAYBACK_STATE,
    @SerialName("shutdown") SHUTDOWN,
}
