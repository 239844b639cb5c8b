/*
 * Serializable enum of screen states, with UNKNOWN alongside online and offline.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScreenStatus {
    ONLINE, OFFLINE, UNKNOWN
}
