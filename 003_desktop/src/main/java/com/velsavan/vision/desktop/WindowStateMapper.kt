/*
 * Converts a window's position, size, always-on-top flag and display mode into WindowStateData for
 * saving, as whole numbers.
 */
package com.velsavan.vision.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition

import com.velsavan.vision.core.model.DisplayMode

/** Pure mapping from Compose WindowState + display mode to persisted WindowStateData. */
@Suppress("MagicNumber")
internal fun mapWindowState(
    windowPosition: WindowPosition,
    windowSize: DpSize,
    alwaysOnTop: Boolean,
    displayMode: DisplayMode,
): WindowStateData {
    // Each Dp value is cut to a whole number toward zero by toInt, so 120.7 dp is stored as 120.
    return WindowStateData(
        x = windowPosition.x.value.toInt(),
        y = windowPosition.y.value.toInt(),
        width = windowSize.width.value.toInt(),
        height = windowSize.height.value.toInt(),
        alwaysOnTop = alwaysOnTop,
        displayMode = displayMode,
    )
}
