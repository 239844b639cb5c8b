/*
 * Gives each overlay layer one fixed base colour and applies the caller's alpha. The when is
 * exhaustive, so a new layer needs a colour here.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.ui.graphics.Color
import com.velsavan.vision.core.model.OverlayLayer

/**
 * Background of an overlay band by its layer: neutral for persistent messages, blue for
 * announcements, red for emergencies, at the given alpha.
 */
fun layerBackgroundColor(layer: OverlayLayer, alpha: Float): Color = when (layer) {
    OverlayLayer.PERSISTENT -> Color(0xFF212121)
    OverlayLayer.ANNOUNCEMENT -> Color(0xFF1565C0)
    OverlayLayer.EMERGENCY -> Color(0xFFC62828)
}.copy(alpha = alpha)
