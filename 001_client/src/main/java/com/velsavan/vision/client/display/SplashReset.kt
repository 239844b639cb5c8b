/*
 * After the given seconds, releases the payload's URL, clears the current display URL and switches
 * both the content flow and the display state to a splash screen.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.CommandPayload
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

internal suspend fun CommandProcessor.resetSplashAfter(seconds: Int, payload: CommandPayload.Display) {
    delay(seconds.toDuration(DurationUnit.SECONDS))
    // No unlock happens when no content cache is set.
    contentCache?.unlock(payload.url)
    currentDisplayUrl = null
    _currentDisplayContent.value = DisplayContent.Splash()
    _displayState.value = DisplayState.Showing(
        content = DisplayContent.Splash(),
    )
}
