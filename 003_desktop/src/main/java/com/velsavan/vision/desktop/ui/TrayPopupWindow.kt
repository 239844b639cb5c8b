/*
 * Shows a tray menu as its own undecorated, always-on-top window next to the cursor, and closes it
 * when it loses focus. TrayPopupWindow estimates the menu's height from the item list. It asks
 * adjustPopupPosition to fit that box on the monitor under the cursor, then opens a Window at that
 * position and size. Each entry is drawn by TrayMenuItemRow, except entries equal to
 * TrayMenuDivider, which become rules. Clicking a row runs the item's action and then onDismiss,
 * so the caller owns the visible flag and must clear it to remove the window.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.velsavan.vision.desktop.TilingWmSupport
import com.velsavan.vision.desktop.WindowStateData
import java.awt.GraphicsEnvironment
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter

private val BackgroundColor = Color(0xFF2A2A3E)
private val HoverColor = Color(0xFF3D3D56)
private val TextColor = Color(0xFFE0E0E0)
private val DisabledTextColor = Color(0xFF666680)
private val IconColor = Color(0xFFB0B0CC)
private val DisabledIconColor = Color(0xFF555570)
private val BorderColor = Color(0xFF404060)
private val DividerColor = Color(0xFF404060)

/**
 * A shared entry with an empty label, no icon and enabled set to false, used only as a marker; any
 * list entry comparing equal to it is drawn as a divider line instead of a row.
 */
val TrayMenuDivider = TrayMenuItem("", null, false)

@Composable
fun TrayPopupWindow(
    visible: Boolean,
    mouseX: Int,
    mouseY: Int,
    items: List<TrayMenuItem>,
    onDismiss: () -> Unit
) {
    // Leaving composition here disposes the Window, so the popup exists only while visible is
    // true.
    if (!visible) return

    val popupWidth = 220
    val itemHeight = 36
    // Dividers are counted, and drawn below, by equality with TrayMenuDivider.
    val dividerCount = items.count { it == TrayMenuDivider }
    val menuItemCount = items.size - dividerCount
    // Each divider takes 9 dp, which is its 1 dp line plus 4 dp padding above and below, and 16 dp
    // is added on top. Example: 4 rows and 1 divider give 144 + 9 + 16 = 169.
    val estimatedHeight = (menuItemCount * itemHeight) + (dividerCount * 9) + 16

    val (adjustedX, adjustedY) = adjustPopupPosition(mouseX, mouseY, popupWidth, estimatedHeight)

    // The state is remembered without keys, so new mouse coordinates while the popup stays visible
    // do not move it; only a fresh show recomputes the state.
    val windowState = rememberWindowState(
        position = WindowPosition(adjustedX.dp, adjustedY.dp),
        size = DpSize(popupWidth.dp, estimatedHeight.dp)
    )

    // The title string is the same literal passed to applyFloatingWindowState below, so keep the
    // two in step.
    Window(
        onCloseRequest = onDismiss,
        state = windowState,
        title = "zen-tray-popup",
        undecorated = true,
        transparent = true,
        resizable = false,
        focusable = true,
        alwaysOnTop = true
    ) {
        // Observable focus of this window; AWT's window.isFocused is not a snapshot state.
        val windowInfo = LocalWindowInfo.current
        // Runs once per Window; the collect below never completes, so this coroutine lives until
        // the window is disposed.
        LaunchedEffect(Unit) {
            delay(100)
            // After a 100 ms wait, the computed box is passed on using the same numbers that sized
            // and placed the window.
            TilingWmSupport.applyFloatingWindowState(
                "zen-tray-popup",
                WindowStateData(
                    adjustedX,
                    adjustedY,
                    popupWidth,
                    estimatedHeight
                )
            )
            // Dismiss the popup as soon as it loses focus.
            snapshotFlow { windowInfo.isWindowFocused }
                .filter { !it }
                .collect { onDismiss() }
        }


        Surface(
            shape = RoundedCornerShape(8.dp),
            color = BackgroundColor,
            modifier = Modifier.border(1.dp, BorderColor, RoundedCornerShape(8.dp))
        ) {
            Column(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                items.forEach { item ->
                    if (item == TrayMenuDivider) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                            color = DividerColor
                        )
                    } else {
                        TrayMenuItemRow(item, onDismiss)
                    }
                }
            }
        }
    }
}

@Composable
private fun TrayMenuItemRow(
    item: TrayMenuItem,
    onDismiss: () -> Unit
) {
    // One interaction source per row, kept across recompositions so that hover state survives.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Only enabled rows get a hover highlight.
    val bgColor = if (isHovered && item.enabled) HoverColor else Color.Transparent
    val textColor = if (item.enabled) TextColor else DisabledTextColor
    val iconTint = if (item.enabled) IconColor else DisabledIconColor

    // Disabled rows get no click handler at all. For enabled rows, the action runs before the
    // popup is dismissed.
    val clickableModifier = if (item.enabled) {
        Modifier.clickable {
            item.onClick()
            onDismiss()
        }
    } else Modifier

    // Background and clickable come before padding, so both the highlight and the click area cover
    // the full padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .hoverable(interactionSource)
            .background(bgColor)
            .then(clickableModifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is optional, but the spacer below is always added, so labels without an icon
        // still start 10 dp in.
        item.icon?.let { icon ->
            Icon(
                imageVector = icon,
                contentDescription = item.label,
                modifier = Modifier.size(18.dp),
                tint = iconTint
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            text = item.label,
            color = textColor,
            fontSize = 13.sp
        )
    }
}

/**
 * Fits a box so it opens above the cursor and stays on screen. Example: on a 1920x1080 monitor at
 * the origin, a cursor at (1900, 50) and a 220x169 box give x = 1700 from the right-edge check.
 * The y value is 50 because the box does not fit above.
 */
private fun adjustPopupPosition(mouseX: Int, mouseY: Int, width: Int, height: Int): Pair<Int, Int> {
    val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
    // Bounds of the monitor under the cursor, or the usable bounds of the default screen.
    val screenBounds = ge.screenDevices.map { it.defaultConfiguration.bounds }
        .firstOrNull { it.contains(mouseX, mouseY) } ?: ge.maximumWindowBounds

    var x = mouseX
    // Mostrare il menu verso l'alto significa diminuire la Y.
    var y = mouseY - height

    // Controllo bordi destro
    if (x + width > screenBounds.x + screenBounds.width) {
        x = screenBounds.x + screenBounds.width - width
    }
    
    if (x < screenBounds.x) {
        x = screenBounds.x
    }
    
    // Se lo spazio sopra è insufficiente, si mette in basso (in modo standard)
    if (y < screenBounds.y) {
        y = mouseY
    }

    // Controllo bordo inferiore
    if (y + height > screenBounds.y + screenBounds.height) {
        y = screenBounds.y + screenBounds.height - height
    }

    return Pair(x, y)
}
