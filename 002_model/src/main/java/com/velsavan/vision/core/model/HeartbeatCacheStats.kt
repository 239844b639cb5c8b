/*
 * Serializable snapshot of cache size and counters; the two display counts default to zero, so
 * serialized input without them still decodes.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatCacheStats(
    val sizeBytes: Long,
    val maxSizeBytes: Long,
    val entryCount: Int,
    val hits: Long,
    val misses: Long,
    val hitRate: Double,
    val downloads: Long,
    val downloadFailures: Long,
    val evictions: Long,
    val cacheableDisplays: Long = 0,
    val nonCacheableDisplays: Long = 0,
)
