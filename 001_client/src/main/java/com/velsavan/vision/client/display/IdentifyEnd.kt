/*
 * Suspends for the given number of seconds, then clears the identify state and invokes resumeVideo
 * if one is set. Cancelling the coroutine during the delay skips both steps.
 */
package com.velsavan.vision.client.display

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

internal suspend fun CommandProcessor.endIdentifyAfter(duration: Int) {
    delay(duration.toDuration(DurationUnit.SECONDS))
    CommandProcessor.logger.info { "Identify duration ended, dismissing overlay and resuming video" }
    _identifyState.value = null
    resumeVideo?.invoke()
}
