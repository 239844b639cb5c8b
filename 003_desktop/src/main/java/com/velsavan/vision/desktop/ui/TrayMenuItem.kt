package com.velsavan.vision.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Represents a menu item in the system tray context menu.
 *
 * @param label The display label for the menu item
 * @param icon Optional icon to display next to the label
 * @param enabled Whether the menu item is clickable
 * @param onClick Callback invoked when the item is clicked
 */
data class TrayMenuItem(
    val label: String,
    val icon: ImageVector?,
    val enabled: Boolean = true,
    val onClick: () -> Unit = {}
)
