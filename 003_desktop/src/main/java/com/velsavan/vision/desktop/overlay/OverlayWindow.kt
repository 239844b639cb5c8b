/*
 * Shows a transparent, undecorated, always-on-top, non-focusable window laid over a given AWT
 * window and keeps both windows' bounds matched in each direction. Listeners on the owner push its
 * moves and resizes into the overlay's window state, while listeners on the overlay push its
 * bounds back onto the owner. Each listener is removed when its effect leaves composition.
 */
package com.velsavan.vision.desktop.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

@Composable
fun OverlayWindow(
    visible: Boolean,
    ownerWindow: java.awt.Window,
    content: @Composable () -> Unit,
) {
    // Returning early drops the state and listeners from composition, so showing the overlay again
    // starts from the owner's current bounds.
    if (!visible) return

    // AWT coordinates are taken as dp values unchanged: an owner at x=100 places the overlay at
    // 100.dp.
    val windowState = rememberWindowState(
        position = WindowPosition(ownerWindow.x.dp, ownerWindow.y.dp),
        size = DpSize(ownerWindow.width.dp, ownerWindow.height.dp),
    )

    // Keep the overlay's bounds in sync with the owner window.
    DisposableEffect(ownerWindow) {
        val adapter = object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) {
                windowState.position = WindowPosition(e.component.x.dp, e.component.y.dp)
            }

            override fun componentResized(e: ComponentEvent) {
                windowState.size = DpSize(e.component.width.dp, e.component.height.dp)
            }
        }
        ownerWindow.addComponentListener(adapter)
        onDispose { ownerWindow.removeComponentListener(adapter) }
    }

    Window(
        onCloseRequest = {},
        state = windowState,
        visible = true,
        transparent = true,
        undecorated = true,
        title = "Overlay",
        resizable = false,
        focusable = false,
        alwaysOnTop = true,
    ) {
        // Runs once per composition of the window, raising the overlay above the owner.
        LaunchedEffect(Unit) { window.toFront() }

        val overlayWindow = window

        // Move and resize the owner window when the overlay itself is moved or resized.
        DisposableEffect(overlayWindow) {
            val adapter = object : ComponentAdapter() {
                override fun componentMoved(e: ComponentEvent) {
                    val c = e.component
                    // When an owner move has just updated the overlay, the coordinates already
                    // match, so setLocation is skipped rather than echoed back.
                    if (c.x != ownerWindow.x || c.y != ownerWindow.y) {
                        ownerWindow.setLocation(c.x, c.y)
                    }
                }

                override fun componentResized(e: ComponentEvent) {
                    val c = e.component
                    if (c.width != ownerWindow.width || c.height != ownerWindow.height) {
                        ownerWindow.setSize(c.width, c.height)
                    }
                }
            }
            overlayWindow.addComponentListener(adapter)
            onDispose { overlayWindow.removeComponentListener(adapter) }
        }

        content()
    }
}
