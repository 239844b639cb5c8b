package com.velsavan.vision.client.ui.overlay

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayStyle

object `ComposableSingletons$OverlayRendererKt` {

    // Content of the overlay AnimatedContent: picks the overlay composable by style.
    internal val `lambda$-908195551`: @Composable AnimatedContentScope.(Overlay) -> Unit = { current ->
        when (current.style) {
            // The when has no else branch, so each new OverlayStyle value needs its own case here.
            OverlayStyle.TOP_BANNER -> TopBannerOverlay(current)
            OverlayStyle.BOTTOM_TICKER -> BottomTickerOverlay(current)
            OverlayStyle.LOWER_THIRD -> LowerThirdOverlay(current)
            OverlayStyle.FULL_SCREEN_TAKEOVER -> FullScreenTakeoverOverlay(current)
        }
    }
}
