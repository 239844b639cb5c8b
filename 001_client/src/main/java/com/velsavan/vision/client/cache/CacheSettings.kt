/*
 * Serializable cache options whose defaults are enabled, a null maxSizeBytes and three concurrent
 * downloads.
 */
package com.velsavan.vision.client.cache

import kotlinx.serialization.Serializable

@Serializable
data class CacheSettings(
    val enabled: Boolean = true,
    val maxSizeBytes: Long? = null,
    val maxConcurrentDownloads: Int = 3
)
