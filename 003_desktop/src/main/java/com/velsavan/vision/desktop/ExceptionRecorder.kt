/*
 * Acts as a coroutine context element keyed by CoroutineExceptionHandler, so a scope that includes
 * it sends uncaught coroutine failures here.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.metrics.PerformanceCollector
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * CoroutineExceptionHandler that logs exceptions and records them as errors in [performanceCollector].
 */
class ExceptionRecorder(
    private val performanceCollector: PerformanceCollector,
) : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(
        context: CoroutineContext,
        exception: Throwable,
    ) {
        logger.error(exception) { "Coroutine exception" }
        // Each handled exception counts as one error, recorded after logging through the
        // file-level logger declared in Main.
        performanceCollector.recordError()
    }
}
