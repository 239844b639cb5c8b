/*
 * Display modes serialized under lowercase names; next() cycles from windowed to maximized to
 * fullscreen and then wraps back to windowed.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DisplayMode {
    @SerialName("windowed") WINDOWED,
    @SerialName("maximized") MAXIMIZED,
    @SerialName("fullscreen") FULLSCREEN;

    fun next(): DisplayMode = when (this) {
        WINDOWED -> MAXIMIZED
        MAXIMIZED -> FULLSCREEN
        FULLSCREEN -> WINDOWED
    }
}
