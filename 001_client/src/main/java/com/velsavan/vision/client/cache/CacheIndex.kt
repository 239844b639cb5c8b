/*
 * Serializable index mapping each URL string to its cache entry, with a computed total of entry
 * sizes and a list of entries ordered by use time.
 */
package com.velsavan.vision.client.cache

import kotlinx.serialization.Serializable

@Serializable
data class CacheIndex(
    val version: Int = 1,
    val entries: Map<String, CacheEntry> = emptyMap()
) {
    fun get(url: String): CacheEntry? = entries[url]

    val totalSize: Long get() = entries.values.sumOf { it.size }

    /**
     * Sorted by ascending lastUsed, so the least recently used entries come first.
     */
    val entriesByLastUsed: List<CacheEntry>
        get() = entries.values.sortedBy { it.lastUsed }
}
