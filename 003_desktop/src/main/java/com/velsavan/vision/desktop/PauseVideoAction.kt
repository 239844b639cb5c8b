package com.velsavan.vision.desktop

import com.velsavan.vision.client.display.CommandProcessor

/**
 * Action that pauses the video when the user clicks pause.
 */
class PauseVideoAction(
    private val processor: CommandProcessor,
) {
    /**
     * The operator invoke lets callers write pauseVideo() like a function call.
     */
    suspend operator fun invoke(): Unit = processor.onUserPausedVideo()
}
