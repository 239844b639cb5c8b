/*
 * Renders an OverlayRenderer bottom ticker offscreen with ImageComposeScene. It samples the bottom
 * 30 pixel rows to tell whether any text is drawn at a given frame time.
 */
package com.velsavan.vision.client.ui.overlay

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.OverlayStyle
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.jetbrains.skia.Bitmap

class OverlayRendererTest {
    /** True when the bottom bar holds white text pixels. */
    private fun Bitmap.hasText() = (0 until width).any { x -> (height - 30 until height).any { y -> getColor(x, y) and 0xFF == 0xFF } }

    @Test
    fun `a ticker enters past the bar's end edge and scrolls its whole text through`() {
        // Wider than the bar, so the end of the text shows only if the whole line scrolls.
        val message = "START" + " ".repeat(300) + "END"
        val overlay = Overlay("t", message, OverlayStyle.BOTTOM_TICKER, OverlayLayer.PERSISTENT, 0, 1)
        ImageComposeScene(1600, 400) { OverlayRenderer(overlay) }.use { scene ->
            assertFalse(Bitmap.makeFromImage(scene.render(0)).hasText())
            // Three quarters through the cycle only the end of the text is on the bar.
            assertTrue(Bitmap.makeFromImage(scene.render(7_500_000_000)).hasText())
        }
    }
}
