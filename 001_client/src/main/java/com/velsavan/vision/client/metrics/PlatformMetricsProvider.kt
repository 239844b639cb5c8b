/*
 * Reads JVM heap, non-heap and GC totals, OSHI process resident memory, and a launch counter
 * persisted in homeDir. The counter is bumped once at construction and cached, so restartCount
 * stays fixed afterward.
 */
package com.velsavan.vision.client.metrics

import java.io.File
import java.lang.management.ManagementFactory
import oshi.SystemInfo

class PlatformMetricsProvider(homeDir: String) {
    private val restartCountFile = File(homeDir, "restart-count")
    private val systemInfo = SystemInfo()
    private val cachedRestartCount = incrementAndReadRestartCount()

    fun heapUsedBytes(): Long {
        val runtime = Runtime.getRuntime()
        // Committed heap minus its free part, not the max limit.
        return runtime.totalMemory() - runtime.freeMemory()
    }

    fun heapMaxBytes(): Long = Runtime.getRuntime().maxMemory()

    fun nonHeapUsedBytes(): Long = ManagementFactory.getMemoryMXBean().nonHeapMemoryUsage.used

    fun gcSnapshot(): GcSnapshot {
        val beans = ManagementFactory.getGarbageCollectorMXBeans()
        // Beans report -1 when a value is undefined; clamping keeps it out of the sums.
        val totalCount = beans.sumOf { it.collectionCount.coerceAtLeast(0) }
        val totalTime = beans.sumOf { it.collectionTime.coerceAtLeast(0) }
        // The count is saturated to Int range for GcSnapshot's Int field.
        return GcSnapshot(totalCount.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt(), totalTime)
    }

    fun processMemoryBytes(): Long? = try {
        systemInfo.operatingSystem.currentProcess.residentSetSize
    } catch (e: Exception) {
        null
    }

    fun restartCount(): Int = cachedRestartCount

    // Bumps the persisted launch counter; 0 if the file can't be read or written.
    private fun incrementAndReadRestartCount(): Int = try {
        // A missing or non-numeric file counts as 0, so the first launch records 1.
        val current = if (restartCountFile.exists()) restartCountFile.readText().trim().toIntOrNull() ?: 0 else 0
        val next = current + 1
        restartCountFile.parentFile?.mkdirs()
        restartCountFile.writeText(next.toString())
        next
    } catch (e: Exception) {
        0
    }
}
