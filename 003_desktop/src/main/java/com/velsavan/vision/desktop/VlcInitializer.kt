/*
 * Initializes VLCJ, logs whether video will use VLC or the JCEF fallback, and returns the Result
 * unchanged.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.desktop.video.VlcjManager

internal suspend fun initializeVlc(): Result<Unit> {
    var vlcAvailable = true

    val result = VlcjManager.initialize().onFailure { e ->
        logger.warn { "VLC not available: ${e.message}. Video will use JCEF fallback." }
        // Cleared only on failure, so the success log below is skipped.
        vlcAvailable = false
    }

    if (vlcAvailable) {
        logger.info { "VLCJ initialized - video will use VLC for full codec support" }
    }
    return result
}
