/*
 * Shows one overlay at a time and animates the swap whenever a different overlay arrives, picking
 * both the transition and the composable from the overlay's style. AnimatedContent keys on the
 * overlay value itself, so passing a new value starts the transition. The transition spec reads
 * targetState, so the incoming overlay's style also decides how the outgoing one leaves.
 * Everything is wrapped in MaterialTheme, so the overlay composables render under its defaults.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayStyle

/**
 * Top-level overlay dispatcher.
 *
 * Renders [Overlay] instances according to their [OverlayStyle].
 */
@Composable
fun OverlayRenderer(
    overlay: Overlay,
    modifier: Modifier = Modifier,
) {
    MaterialTheme {
        // The outgoing and incoming overlays are composed together during the transition, each
        // through the content lambda with its own style.
        AnimatedContent(
            targetState = overlay,
            modifier = modifier,
            transitionSpec = {
                when (targetState.style) {
                    OverlayStyle.TOP_BANNER -> {
                        // The offset lambda receives the content height, so the banner enters from
                        // a full height above its place and exits upward the same distance.
                        slideInVertically(initialOffsetY = { -it }) + fadeIn() togetherWith
                            slideOutVertically(targetOffsetY = { -it }) + fadeOut()
                    }
                    OverlayStyle.BOTTOM_TICKER -> {
                        fadeIn() togetherWith fadeOut()
                    }
                    OverlayStyle.LOWER_THIRD -> {
                        // Mirror of the banner: positive full height, so the lower third slides up
                        // from below and exits downward.
                        slideInVertically(initialOffsetY = { it }) + fadeIn() togetherWith
                            slideOutVertically(targetOffsetY = { it }) + fadeOut()
                    }
                    OverlayStyle.FULL_SCREEN_TAKEOVER -> {
                        fadeIn() togetherWith fadeOut()
                    }
                }
            },
        ) { targetOverlay ->
            // Content of the overlay AnimatedContent: picks the overlay composable by style.
            when (targetOverlay.style) {
                OverlayStyle.TOP_BANNER -> TopBannerOverlay(targetOverlay)
                OverlayStyle.BOTTOM_TICKER -> BottomTickerOverlay(targetOverlay)
                OverlayStyle.LOWER_THIRD -> LowerThirdOverlay(targetOverlay)
                OverlayStyle.FULL_SCREEN_TAKEOVER -> FullScreenTakeoverOverlay(targetOverlay)
            }
        }
    }
}
