/*
 * Draws an overlay as a full-width strip pinned to the top of the available area, with the message
 * centered in bold white text over a background chosen from the overlay's layer.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsavan.vision.core.model.Overlay

@Composable
fun TopBannerOverlay(
    overlay: Overlay,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The strip's height is a tenth of the parent's height, for example 200 dp in a 2000 dp
        // tall area, and 0.85f goes to layerBackgroundColor along with the layer.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.1f)
                .background(layerBackgroundColor(overlay.layer, 0.85f)),
            contentAlignment = Alignment.Center,
        ) {
            // The 24 dp horizontal padding keeps the text off the strip's edges, and long messages
            // wrap while staying centered.
            Text(
                text = overlay.message,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }
    }
}
