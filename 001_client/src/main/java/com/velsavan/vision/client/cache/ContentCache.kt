package com.velsavan.vision.client.cache

import com.velsavan.vision.core.model.CacheInventory
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.PurgeResult

/**
 * Cross-platform interface for content caching.
 *
 * Call [resolveUrl] to get the URL to use for a piece of media.
 */
interface ContentCache {

    /**
     * Returns the URL string to use for the given [url] and [contentType].
     */
    suspend fun resolveUrl(url: String, contentType: ContentType): String

    /**
     * Preloads the given playlist items.
     */
    fun preload(items: List<PlaylistItem>)

    /**
     * Locks the item for the given [url].
     */
    fun lock(url: String)

    /**
     * Removes an item from the locked set.
     */
    fun unlock(url: String)

    /**
     * Updates the runtime configuration.
     */
    suspend fun updateConfig(config: CacheConfig)

    /**
     * Updates the cache settings (enabled, max size, concurrent downloads) at runtime.
     */
    suspend fun updateCacheSettings(
        enabled: Boolean? = null,
        maxSizeBytes: Long? = null,
        maxConcurrentDownloads: Int? = null,
    )

    /**
     * Returns current cache statistics.
     */
    val stats: CacheStats

    /**
     * Deletes all cached content.
     */
    suspend fun purgeAll(): PurgeResult

    /**
     * Deletes a specific URL from the cache.
     */
    suspend fun purge(url: String): PurgeResult

    /**
     * Returns an inventory of cached items.
     */
    suspend fun getInventory(limit: Int = 500): CacheInventory

    /**
     * Only IMAGE and VIDEO are cacheable; every other type returns false.
     */
    companion object {
        /**
         * Determines whether a [ContentType] is eligible for caching.
         */
        fun isCacheable(contentType: ContentType): Boolean =
            contentType == ContentType.IMAGE || contentType == ContentType.VIDEO

        /**
         * Generates a filesystem-safe filename from a URL.
         *
         * Uses a combination of the URL's hash and extension to create a
         * short filename that avoids special characters.
         */
        fun urlToFilename(url: String): String {
            // Extract the original extension from the URL path
            val path = url.substringBefore('?').substringBefore('#')
            // A URL with no dot yields an empty string here, which the check below rejects.
            val rawExt = path.substringAfterLast('.', "")
            // Only an extension of 1 to 4 letters or digits is kept, so "mp4" or "jpeg" survive
            // while "backup" is dropped.
            val ext = rawExt.takeIf { it.length in 1..4 && it.all { c -> c.isLetterOrDigit() } }

            // Generate a hex hash from the URL and its reverse
            val hash = url.hashCode().toUInt().toString(16).padStart(8, '0') +
                url.reversed().hashCode().toUInt().toString(16).padStart(8, '0')

            // The hash part is always 16 hex digits, two zero-padded 8-digit unsigned hashes, e.g.
            // "00ab12cd9f3e0071.mp4". URLs differing only in query string still get different
            // names because the full URL is hashed.
            return if (ext != null) "$hash.$ext" else hash
        }
    }
}
