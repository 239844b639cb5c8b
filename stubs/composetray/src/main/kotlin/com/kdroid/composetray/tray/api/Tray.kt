// Stand-in for the ComposeNativeTray library (io.github.kdroidfilter:composenativetray,
// package com.kdroid.composetray), which Maven Central does not serve. Only the members this
// project calls are here; it hands on to Compose's own androidx.compose.ui.window.Tray.
package com.kdroid.composetray.tray.api

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.window.ApplicationScope
import com.kdroid.composetray.menu.api.TrayMenuBuilder
import androidx.compose.ui.window.Tray as ComposeTray

@Composable
fun ApplicationScope.Tray(
    icon: Painter,
    tooltip: String,
    primaryAction: (() -> Unit)? = null,
    menuContent: (TrayMenuBuilder.() -> Unit)? = null,
) {
    ComposeTray(
        icon = icon,
        tooltip = tooltip,
        onAction = { primaryAction?.invoke() },
        menu = {
            val entries = TrayMenuBuilder().apply { menuContent?.invoke(this) }.entries
            entries.forEach { entry ->
                if (entry == null) {
                    Separator()
                } else {
                    Item(
                        text = entry.label,
                        icon = entry.icon?.let { rememberVectorPainter(it) },
                        enabled = entry.isEnabled,
                        onClick = entry.onClick,
                    )
                }
            }
        },
    )
}
