/*
 * Picks the Compose ContentTransform for a change of displayed content, based on an optional
 * TransitionConfig and the outgoing and incoming DisplayContent. The configured type only applies
 * when both sides are images, other changes get a sequential fade, and a missing or NONE config
 * swaps instantly.
 */
package com.velsavan.vision.client.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.TransitionConfig
import com.velsavan.vision.core.model.TransitionType

fun buildTransitionSpec(
    config: TransitionConfig?,
    initial: DisplayContent?,
    target: DisplayContent?
): ContentTransform {
    if (config == null || config.type == TransitionType.NONE) {
        return fadeIn(tween(0)) togetherWith fadeOut(tween(0))
    }

    val durationMs = config.durationMs
    val isImageToImage = initial is DisplayContent.Image && target is DisplayContent.Image

    // Non-image changes fade out first, then fade in after a half-duration delay
    if (!isImageToImage) {
        // The second tween argument is a delay. With durationMs 600, the old content fades out
        // over 0–300ms and the new content fades in over 300–600ms. Integer halving drops an odd
        // millisecond, so 501 gives two 250ms halves.
        return fadeIn(tween(durationMs / 2, durationMs / 2)) togetherWith
                fadeOut(tween(durationMs / 2, 0))
    }

    return when (config.type) {
        TransitionType.CROSSFADE ->
            fadeIn(tween(durationMs)) togetherWith fadeOut(tween(durationMs))
        TransitionType.SLIDE_LEFT ->
            slideInHorizontally(tween(durationMs)) { it } togetherWith
                    slideOutHorizontally(tween(durationMs)) { -it }
        TransitionType.SLIDE_RIGHT ->
            slideInHorizontally(tween(durationMs)) { -it } togetherWith
                    slideOutHorizontally(tween(durationMs)) { it }
        // The early return already handles this case, but it is listed so the when covers every
        // enum value.
        TransitionType.NONE ->
            fadeIn(tween(0)) togetherWith fadeOut(tween(0))
    }
}
