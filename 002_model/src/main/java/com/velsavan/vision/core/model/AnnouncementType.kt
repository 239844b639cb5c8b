/*
 * Serializable enum of announcement kinds, each paired with a default overlay style.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class AnnouncementType {
    ALERT,
    PROMOTION,
    EMERGENCY;

    /**
     * Map announcement type to default overlay style.
     */
    fun defaultStyle(): OverlayStyle = when (this) {
        // The when has no else branch, so a new constant must get a style here before this
        // compiles.
        EMERGENCY -> OverlayStyle.FULL_SCREEN_TAKEOVER
        ALERT -> OverlayStyle.TOP_BANNER
        PROMOTION -> OverlayStyle.LOWER_THIRD
    }
}
