// Stand-in for the ComposeNativeTray library (io.github.kdroidfilter:composenativetray,
// package com.kdroid.composetray), which Maven Central does not serve. Only the members this
// project calls are here.
package com.kdroid.composetray.menu.api

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Collects the tray menu entries; [com.kdroid.composetray.tray.api.Tray] turns them into the
 * items of Compose's own tray menu.
 */
class TrayMenuBuilder {
    internal class Entry(
        val label: String,
        val icon: ImageVector?,
        val isEnabled: Boolean,
        val onClick: () -> Unit,
    )

    /** Entries in order; null stands for a divider. */
    internal val entries = mutableListOf<Entry?>()

    fun Item(
        label: String,
        icon: ImageVector? = null,
        isEnabled: Boolean = true,
        onClick: () -> Unit = {},
    ) {
        entries += Entry(label, icon, isEnabled, onClick)
    }

    fun Divider() {
        entries += null
    }
}
