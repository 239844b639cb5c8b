/*
 * Serializable listing of cache items, with a total count, a total size in bytes and a truncation
 * flag.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CacheInventory(
    val items: List<CacheInventoryItem>,
    val totalCount: Int,
    val truncated: Boolean,
    val totalSizeBytes: Long
)
