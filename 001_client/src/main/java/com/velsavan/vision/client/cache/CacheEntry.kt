/*
 * Serializable record linking a URL to its local file; cachedAt defaults to the lastUsed value
 * when not given.
 */
package com.velsavan.vision.client.cache

import com.velsavan.vision.core.model.ContentType
import kotlinx.serialization.Serializable

@Serializable
data class CacheEntry(
    val url: String,
    val localPath: String,
    val size: Long,
    val lastUsed: Long,
    val contentType: ContentType,
    val etag: String? = null,
    val cachedAt: Long = lastUsed
)
