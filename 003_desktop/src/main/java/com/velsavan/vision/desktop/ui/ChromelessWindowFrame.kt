/*
 * Overlays composable content with a borderless-window frame: a top strip that moves the AWT
 * window by dragging and fades in a grip indicator on hover, plus four edge strips and four corner
 * squares that resize the window. Both moving and resizing read pointer positions in screen
 * coordinates from AWT MouseInfo, because the window moves under the pointer during a drag. The
 * resize helpers change the AWT window's bounds directly and clamp it to a minimum size. A top or
 * left resize also shifts the window's origin, so the opposite edge stays put.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import java.awt.Cursor
import java.awt.Window

/**
 * Height of the top strip that moves the window; the 8dp top resize strip is declared later and
 * covers its upper part.
 */
private val DRAG_ZONE_HEIGHT = 32.dp
private val EDGE_SIZE = 8.dp
private val CORNER_SIZE = 16.dp
/**
 * Minimum window size in AWT window units, enforced by the resize helpers through coerceAtLeast.
 */
private const val MIN_WIDTH = 640
private const val MIN_HEIGHT = 360

/**
 * Grip sizes are raw canvas pixels, not dp; the grip is a 2 by 3 grid of six dots.
 */
private const val GRIP_DOT_RADIUS = 2f
private const val GRIP_DOT_SPACING_X = 8f
private const val GRIP_DOT_SPACING_Y = 6f
private const val GRIP_COLS = 2
private const val GRIP_ROWS = 3

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ChromelessWindowFrame(
    windowState: WindowState,
    awtWindow: Window,
    content: @Composable () -> Unit,
) {
    // Content comes first so every frame zone is drawn above it and is hit-tested before it; among
    // the later siblings, the ones declared last take input where zones overlap.
    Box(Modifier.fillMaxSize()) {
        content()

        // Drag zone: moves window by setting absolute position.
        // Uses AWT MouseInfo screen coordinates and the initial pointer
        // offset from the window origin.
        // Indicator starts hidden, fades in on hover.
        var isDragZoneHovered by remember { mutableStateOf(false) }
        // Animates between 0 and 1 over 200 ms; both the gradient and the dots multiply their
        // alpha by it.
        val dragIndicatorAlpha by animateFloatAsState(
            targetValue = if (isDragZoneHovered) 1f else 0f,
            animationSpec = tween(200),
        )

        Box(
            Modifier
                .fillMaxWidth()
                .height(DRAG_ZONE_HEIGHT)
                .align(Alignment.TopCenter)
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.MOVE_CURSOR)))
                .onPointerEvent(PointerEventType.Enter) { isDragZoneHovered = true }
                .onPointerEvent(PointerEventType.Exit) { isDragZoneHovered = false }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // Consuming the press keeps content under the strip from also reacting to
                        // it.
                        val down = awaitFirstDown()
                        down.consume()

                        // The pointer's offset from the window origin stays fixed for the whole
                        // drag; for example, a press at (500, 300) on a window at (400, 280) gives
                        // an offset of (100, 20), so a pointer at (600, 350) puts the window at
                        // (500, 330).
                        val mouseStart = java.awt.MouseInfo.getPointerInfo().location
                        val offsetX = mouseStart.x - awtWindow.x
                        val offsetY = mouseStart.y - awtWindow.y

                        // Runs for each move of this pointer until it is released.
                        drag(down.id) { change ->
                            change.consume()
                            val current = java.awt.MouseInfo.getPointerInfo().location
                            awtWindow.setLocation(current.x - offsetX, current.y - offsetY)
                        }
                    }
                },
        ) {
            // Gradient + grip: animate in/out on hover
            if (dragIndicatorAlpha > 0f) {
                // Shading that is 30% black at the top, scaled by the hover alpha, and fades to
                // transparent toward the bottom of the strip.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Black.copy(alpha = 0.3f * dragIndicatorAlpha), Color.Transparent),
                            ),
                        ),
                )

                Canvas(Modifier.fillMaxSize()) {
                    // Centers the grid in the strip; on a 1000 by 32 pixel canvas the span is 8 by
                    // 12, so the dots sit at x 496 and 504 and at y 10, 16 and 22.
                    val totalW = (GRIP_COLS - 1) * GRIP_DOT_SPACING_X
                    val totalH = (GRIP_ROWS - 1) * GRIP_DOT_SPACING_Y
                    val startX = (size.width - totalW) / 2f
                    val startY = (size.height - totalH) / 2f

                    for (row in 0 until GRIP_ROWS) {
                        for (col in 0 until GRIP_COLS) {
                            drawCircle(
                                color = Color.White.copy(alpha = 0.6f * dragIndicatorAlpha),
                                radius = GRIP_DOT_RADIUS,
                                center = Offset(startX + col * GRIP_DOT_SPACING_X, startY + row * GRIP_DOT_SPACING_Y),
                            )
                        }
                    }
                }
            }
        }

        // Resize edges — use AWT setBounds/setSize directly on the window.

        // Top edge
        ResizeZone(
            Modifier
                .fillMaxWidth()
                .height(EDGE_SIZE)
                .align(Alignment.TopCenter),
            Cursor.N_RESIZE_CURSOR,
            awtWindow,
        ) { _, dy -> resizeTop(awtWindow, dy) }

        // Bottom edge
        ResizeZone(
            Modifier
                .fillMaxWidth()
                .height(EDGE_SIZE)
                .align(Alignment.BottomCenter),
            Cursor.S_RESIZE_CURSOR,
            awtWindow,
        ) { _, dy -> resizeBottom(awtWindow, dy) }

        // Left edge
        ResizeZone(
            Modifier
                .fillMaxHeight()
                .width(EDGE_SIZE)
                .align(Alignment.CenterStart),
            Cursor.W_RESIZE_CURSOR,
            awtWindow,
        ) { dx, _ -> resizeLeft(awtWindow, dx) }

        // Right edge
        ResizeZone(
            Modifier
                .fillMaxHeight()
                .width(EDGE_SIZE)
                .align(Alignment.CenterEnd),
            Cursor.E_RESIZE_CURSOR,
            awtWindow,
        ) { dx, _ -> resizeRight(awtWindow, dx) }

        // Corners
        ResizeZone(
            Modifier.size(CORNER_SIZE).align(Alignment.TopStart),
            Cursor.NW_RESIZE_CURSOR,
            awtWindow,
        ) { dx, dy -> resizeLeft(awtWindow, dx); resizeTop(awtWindow, dy) }

        // Corners are declared after the edges, so in each 16dp corner square the corner zone
        // takes the drag, and one drag changes both axes.
        ResizeZone(
            Modifier.size(CORNER_SIZE).align(Alignment.TopEnd),
            Cursor.NE_RESIZE_CURSOR,
            awtWindow,
        ) { dx, dy -> resizeRight(awtWindow, dx); resizeTop(awtWindow, dy) }

        ResizeZone(
            Modifier.size(CORNER_SIZE).align(Alignment.BottomStart),
            Cursor.SW_RESIZE_CURSOR,
            awtWindow,
        ) { dx, dy -> resizeLeft(awtWindow, dx); resizeBottom(awtWindow, dy) }

        ResizeZone(
            Modifier.size(CORNER_SIZE).align(Alignment.BottomEnd),
            Cursor.SE_RESIZE_CURSOR,
            awtWindow,
        ) { dx, dy -> resizeRight(awtWindow, dx); resizeBottom(awtWindow, dy) }
    }
}

/**
 * A transparent zone showing the given AWT resize cursor; it reports each drag step to onDrag as
 * whole screen-pixel deltas.
 */
@Composable
private fun ResizeZone(
    modifier: Modifier,
    cursor: Int,
    awtWindow: Window,
    onDrag: (dx: Int, dy: Int) -> Unit
) {
    Box(
        modifier
            .pointerHoverIcon(PointerIcon(Cursor(cursor)))
            .pointerInput(Unit) {
                // Null marks the first step of a drag; it is reset at each drag start so the
                // previous drag's last position is not reused.
                var last: java.awt.Point? = null
                detectDragGestures(onDragStart = { last = null }) { change, dragAmount ->
                    change.consume()
                    // The first step is the local drag amount. Later steps are measured in screen
                    // coordinates, because a top or left resize moves the window and this zone with it.
                    val now = java.awt.MouseInfo.getPointerInfo().location
                    // On the first step, the start point is rebuilt from the local drag amount;
                    // for example, a pointer at (700, 400) with dragAmount (3.6, -2.2) gives a
                    // start of (697, 402) after truncation, and so a delta of (3, -2).
                    val from = last ?: java.awt.Point(now.x - dragAmount.x.toInt(), now.y - dragAmount.y.toInt())
                    last = now
                    // Both points are screen positions, so moving this zone with the window does
                    // not add to the delta.
                    onDrag(now.x - from.x, now.y - from.y)
                }
            }
    )
}

// AWT-based resize: top/left edges update position AND size in a single setBounds call,
// clamped to the minimum window size.

private fun resizeTop(window: Window, dy: Int) {
    // Keeps the bottom edge fixed; for example, a 500-high window with dy 200 clamps to 360, so
    // the top moves down by only 140.
    val newH = (window.height - dy).coerceAtLeast(MIN_HEIGHT)
    val actualDy = window.height - newH
    window.setBounds(window.x, window.y + actualDy, window.width, newH)
}

/**
 * Only the size changes, so the top-left corner stays where it is while the bottom edge follows
 * dy.
 */
private fun resizeBottom(window: Window, dy: Int) {
    val newH = (window.height + dy).coerceAtLeast(MIN_HEIGHT)
    window.setSize(window.width, newH)
}

/**
 * Keeps the right edge fixed; for example, a 700-wide window with dx 100 clamps to 640, so x grows
 * by only 60.
 */
private fun resizeLeft(window: Window, dx: Int) {
    val newW = (window.width - dx).coerceAtLeast(MIN_WIDTH)
    val actualDx = window.width - newW
    window.setBounds(window.x + actualDx, window.y, newW, window.height)
}

/**
 * Only the width changes; the left edge and the height are unchanged.
 */
private fun resizeRight(window: Window, dx: Int) {
    val newW = (window.width + dx).coerceAtLeast(MIN_WIDTH)
    window.setSize(newW, window.height)
}
