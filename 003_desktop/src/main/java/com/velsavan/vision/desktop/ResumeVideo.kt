/*
 * Forwards a user's resume-video action to the given command processor.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.display.CommandProcessor

internal suspend fun resumeVideo(
    commandProcessor: CommandProcessor,
) {
    commandProcessor.onUserResumedVideo()
}
