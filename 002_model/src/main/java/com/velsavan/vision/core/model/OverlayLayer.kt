/*
 * Serializable enum of the three layers an Overlay belongs to, each encoded under its own name.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OverlayLayer {
    @SerialName("PERSISTENT")
    PERSISTENT,
    @SerialName("ANNOUNCEMENT")
    ANNOUNCEMENT,
    @SerialName("EMERGENCY")
    EMERGENCY
}
