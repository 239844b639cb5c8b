/*
 * Platforms for serialization, where DESKTOP is written as "desktop".
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Platform {
    @SerialName("desktop") DESKTOP
}
