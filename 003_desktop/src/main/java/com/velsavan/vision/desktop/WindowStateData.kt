package com.velsavan.vision.desktop

import com.velsavan.vision.core.model.DisplayMode
import kotlinx.serialization.Serializable

/**
 * Window state data class.
 */
@Serializable
data class WindowStateData(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val alwaysOnTop: Boolean = false,
    val displayMode: DisplayMode = DisplayMode.WINDOWED,
)
