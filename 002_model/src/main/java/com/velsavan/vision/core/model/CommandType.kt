/*
 * Kinds of command a Command can carry, serialized by their constant names.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class CommandType {
    DISPLAY,
    PLAYLIST,
    SYSTEM,
    CACHE,
    UNPAIR,
    ANNOUNCEMENT
}
