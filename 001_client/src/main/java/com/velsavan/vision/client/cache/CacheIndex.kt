package com.velsavan.vision.client.cache

import kotlinx.serialization.Serializable

@Serializable
data class CacheIndex(
    val version: Int = 1,
    val entries: Map<String, CacheEntry> = emptyMap()
) {
    fun get(url: String): CacheEntry? = entries[url]

    fun getTotalSize(): Long = entries.values.sumOf { it.size }

    /**
     * Ascending by lastUsed, oldest first; ties keep map iteration order.
     */
    fun getEntriesByLastUsed(): List<CacheEntry> =
        entries.values.sortedBy { it.lastUsed }
}
