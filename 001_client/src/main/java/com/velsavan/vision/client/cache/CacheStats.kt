/*
 * Read-only snapshot of the content cache's size, lock and traffic counters, with a derived hit
 * rate.
 */
package com.velsavan.vision.client.cache

/**
 * Cache counters as [ContentCache.stats] reports them; [hitRate] is hits over all lookups, 0 when
 * there were none.
 */
data class CacheStats(
    val totalSizeBytes: Long,
    val maxSizeBytes: Long,
    val entryCount: Int,
    val lockedCount: Int,
    val hits: Long,
    val misses: Long,
    val downloads: Long,
    val downloadFailures: Long,
    val evictions: Long,
    val cacheableDisplays: Long,
    val nonCacheableDisplays: Long,
) {
    /**
     * With 3 hits and 1 miss the rate is 0.75; the sum is checked first, so no lookups gives 0.0
     * rather than NaN.
     */
    val hitRate: Double
        get() = if (hits + misses == 0L) 0.0 else hits.toDouble() / (hits + misses)
}
