/*
 * Serializable command with a type, an optional payload and signature, and an expiry in epoch
 * milliseconds.
 */
package com.velsavan.vision.core.model

import kotlin.time.Clock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Command(
    val id: String,
    val type: CommandType,
    val timestamp: Long,
    val expires: Long? = null,
    val payload: JsonObject? = null,
    val signature: String? = null
) {
    fun isExpired(): Boolean {
        // A null expiry never lapses, and the strict comparison keeps the command live at its
        // exact expiry millisecond.
        val expires = this.expires ?: return false
        return Clock.System.now().toEpochMilliseconds() > expires
    }
}
