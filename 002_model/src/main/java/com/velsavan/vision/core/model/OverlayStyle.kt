/*
 * Serializable enum of the four styles an Overlay can use; @SerialName keeps each encoded string
 * fixed even if a constant is renamed.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class OverlayStyle {
    @SerialName("TOP_BANNER")
    TOP_BANNER,
    @SerialName("BOTTOM_TICKER")
    BOTTOM_TICKER,
    @SerialName("LOWER_THIRD")
    LOWER_THIRD,
    @SerialName("FULL_SCREEN_TAKEOVER")
    FULL_SCREEN_TAKEOVER
}
