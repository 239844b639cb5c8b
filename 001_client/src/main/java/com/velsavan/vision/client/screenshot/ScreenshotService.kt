package com.velsavan.vision.client.screenshot

/**
 * Captures the screen's content and uploads it.
 */
interface ScreenshotService {
    /**
     * Returns true when the image was captured and uploaded.
     */
    suspend fun captureAndUpload(uploadUrl: String): Boolean
}
