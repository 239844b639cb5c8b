package com.velsavan.vision.client.metrics

import com.velsavan.vision.core.model.PerformanceMetrics
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class PerformanceCollector(
    private val heapUsedBytes: () -> Long,
    private val heapMaxBytes: () -> Long,
    private val nonHeapUsedBytes: () -> Long,
    private val processMemoryBytes: () -> Long?,
    private val gcSnapshot: () -> GcSnapshot,
    private val restartCount: () -> Int,
) {
    private val errorCount = AtomicInteger(0)
    private val contentLoadFailures = AtomicInteger(0)
    private val blankScreenAccumulatorMs = AtomicLong(0L)
    /**
     * Starts at ZERO, so without startCollection the first collect reports all GC since JVM start.
     */
    private var lastGcSnapshot: GcSnapshot = GcSnapshot.ZERO

    fun recordError() { errorCount.incrementAndGet() }
    fun recordContentLoadFailure() { contentLoadFailures.incrementAndGet() }
    fun recordBlankScreenMs(ms: Long) { blankScreenAccumulatorMs.addAndGet(ms) }

    /**
     * Opens the first interval now: takes the GC baseline and zeroes the counters.
     */
    fun startCollection() { collect() }

    /**
     * Reports activity since the previous call and resets the counters, so each result covers one
     * interval.
     */
    fun collect(): PerformanceMetrics {
        val currentGc = gcSnapshot()
        val delta = currentGc - lastGcSnapshot
        lastGcSnapshot = currentGc
        // getAndSet zeroes each counter atomically; increments racing with collect land in the
        // next interval. Blank time reports whole seconds and keeps the remainder for the next one.
        return PerformanceMetrics(
            heapUsedBytes = heapUsedBytes(),
            heapMaxBytes = heapMaxBytes(),
            nonHeapUsedBytes = nonHeapUsedBytes(),
            processMemoryBytes = processMemoryBytes(),
            gcCount = delta.count,
            gcDurationMs = delta.durationMs,
            restartCount = restartCount(),
            errorCount = errorCount.getAndSet(0),
            contentLoadFailures = contentLoadFailures.getAndSet(0),
            blankScreenDurationS = (blankScreenAccumulatorMs.getAndUpdate { it % 1000 } / 1000).toInt(),
        )
    }

    companion object {
        fun from(provider: PlatformMetricsProvider) = PerformanceCollector(
            heapUsedBytes = provider::heapUsedBytes,
            heapMaxBytes = provider::heapMaxBytes,
            nonHeapUsedBytes = provider::nonHeapUsedBytes,
            processMemoryBytes = provider::processMemoryBytes,
            gcSnapshot = provider::gcSnapshot,
            restartCount = provider::restartCount,
        )
    }
}
