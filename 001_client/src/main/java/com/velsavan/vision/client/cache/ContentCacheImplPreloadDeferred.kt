package com.velsavan.vision.client.cache

import com.velsavan.vision.core.model.PlaylistItem
import kotlinx.coroutines.sync.withPermit

internal class ContentCacheImplPreloadDeferred(
    private val impl: ContentCacheImpl,
    private val item: PlaylistItem
) {
    suspend fun run(): CacheEntry {
        // The permit is held for the whole download and released even on failure, capping
        // concurrent downloads.
        return impl.downloadSemaphore.withPermit {
            impl.downloadItem(item.url, item.contentType)
        }
    }
}
