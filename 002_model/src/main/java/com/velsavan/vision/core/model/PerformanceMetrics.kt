package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Process health for one heartbeat interval; the counts cover only the activity since the previous one.
 */
@Serializable
data class PerformanceMetrics(
    val heapUsedBytes: Long,
    val heapMaxBytes: Long,
    val nonHeapUsedBytes: Long,
    val processMemoryBytes: Long? = null,
    val gcCount: Int = 0,
    val gcDurationMs: Long = 0,
    val restartCount: Int = 0,
    val errorCount: Int = 0,
    val contentLoadFailures: Int = 0,
    val blankScreenDurationS: Int = 0,
)
