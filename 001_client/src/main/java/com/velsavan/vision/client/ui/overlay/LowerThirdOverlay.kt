/*
 * Draws an overlay as a lower-third caption: a rounded band in the layer's colour at 0.85 alpha,
 * inset from the bottom-left corner, holding the message in bold white text.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsavan.vision.core.model.Overlay

/**
 * The caller's modifier goes on the outer box, which fills whatever space it is given so the
 * alignment has room to work.
 */
@Composable
fun LowerThirdOverlay(
    overlay: Overlay,
    modifier: Modifier = Modifier,
) {
    // The outer full-size box pins the caption to the bottom left, above the screen edge.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomStart,
    ) {
        // Modifier order matters. The first padding is a margin outside the band, the band then
        // takes 60% of the remaining width, the background is drawn, and the inner padding insets
        // the text.
        Box(
            modifier = Modifier
                .padding(start = 48.dp, bottom = 64.dp)
                .fillMaxWidth(0.6f)
                .background(layerBackgroundColor(overlay.layer, 0.85f), RoundedCornerShape(8.dp))
                .padding(horizontal = 24.dp, vertical = 16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The message has no line limit; a long one wraps, and the bottom-aligned band grows
            // upward.
            Text(
                text = overlay.message,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
