/*
 * Shows an overlay's message as a single-line ticker that scrolls right to left across a bar at
 * the bottom of its area. An infinite transition moves one value from 1 to -1 every 10 seconds,
 * then jumps back to 1. A custom layout modifier on the text reads that value and turns it into a
 * horizontal offset, so each frame reruns only layout and not composition.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.velsavan.vision.core.model.Overlay

@Composable
fun BottomTickerOverlay(
    overlay: Overlay,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition(label = "ticker")
    // Linear easing with Restart keeps the speed constant. Each cycle covers the bar width plus
    // the text width in 10 seconds, so longer messages move faster.
    val scrollOffset by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = -1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 10000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "tickerScroll"
    )

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The bar takes 8% of the outer height and is coloured by the overlay's layer.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.08f)
                .background(layerBackgroundColor(overlay.layer, 0.85f)),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = overlay.message,
                modifier = Modifier.layout { measurable, constraints ->
                    // The text keeps its full width. The animated value scales to the bar and the
                    // text: 1 puts it just past the bar's end edge, -1 just before its start edge.
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, maxWidth = Constraints.Infinity))
                    // Reports the bar's width, not the text's, so the parent lays out a bar-wide
                    // child however long the message is.
                    layout(constraints.maxWidth, placeable.height) {
                        placeable.place(
                            ((scrollOffset + 1) / 2 * (constraints.maxWidth + placeable.width) - placeable.width).toInt(),
                            0
                        )
                    }
                },
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
