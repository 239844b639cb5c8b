/*
 * Draws an overlay as a full-screen takeover: a layer-coloured background at 0.95 alpha with the
 * message in large, bold, centred white text.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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

/**
 * The background comes from layerBackgroundColor, so the layer alone decides the colour; the
 * caller's modifier is applied before the fill.
 */
@Composable
fun FullScreenTakeoverOverlay(
    overlay: Overlay,
    modifier: Modifier = Modifier,
) {
    // Covers the whole content area, nearly opaque, with the message centred.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(layerBackgroundColor(overlay.layer, 0.95f)),
        contentAlignment = Alignment.Center,
    ) {
        // The horizontal padding keeps long messages off the edges, and the line height above the
        // font size spaces the wrapped lines.
        Text(
            text = overlay.message,
            modifier = Modifier.padding(horizontal = 64.dp),
            color = Color.White,
            fontSize = 56.sp,
            lineHeight = 64.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
