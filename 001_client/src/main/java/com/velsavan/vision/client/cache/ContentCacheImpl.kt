/*
 * Caches image and video media on local storage and resolves each playback URL either to a local
 * path, when an indexed file still exists, or to the remote URL itself. preload starts background
 * downloads, limited by a semaphore and deduplicated through activeDownloads. Each finished
 * download adds an entry to the in-memory CacheIndex under indexMutex, schedules a debounced JSON
 * save, and evicts unlocked entries once the total exceeds maxSizeBytes. Until loadIndex runs the
 * index is empty, so every lookup misses. Locked URLs are skipped by eviction and purges.
 */
package com.velsavan.vision.client.cache

import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.core.model.CacheInventory
import com.velsavan.vision.core.model.CacheInventoryItem
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.PurgeResult
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

@OptIn(ExperimentalTime::class)
class ContentCacheImpl(
    private val storage: CacheStorageOperations,
    private var config: CacheConfig,
    private val clock: Clock = Clock.System,
    coroutineScope: CoroutineScope? = null,
    private val performanceCollector: PerformanceCollector? = null
) : ContentCache {

    /**
     * ignoreUnknownKeys lets an index file with extra fields still decode in loadIndex, and
     * prettyPrint makes saveIndex write indented JSON.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /**
     * The index is replaced by a modified copy rather than mutated, and writes happen under
     * indexMutex. preload, getEntry, stats and the size checks read it without taking the mutex.
     */
    private var index = CacheIndex()
    private val indexMutex = Mutex()

    /**
     * This is a concurrent set, so lock and unlock can change it from any thread without
     * suspending.
     */
    private val lockedUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Maps each URL to its in-flight download. The map itself is not thread-safe, so every access
     * goes through activeDownloadsMutex.
     */
    private val activeDownloads = mutableMapOf<String, Deferred<CacheEntry?>>()
    private val activeDownloadsMutex = Mutex()

    /**
     * The permit count is read once from the initial config. Later config updates change
     * config.maxConcurrentDownloads but not this semaphore.
     */
    private val downloadSemaphore = Semaphore(config.maxConcurrentDownloads)

    /**
     * The counters are atomics so hot paths can bump them without locking; stats reads each one
     * separately.
     */
    private val statsHits = AtomicLong(0)
    private val statsMisses = AtomicLong(0)
    private val statsDownloads = AtomicLong(0)
    private val statsDownloadFailures = AtomicLong(0)
    private val statsEvictions = AtomicLong(0)
    private val statsCacheableDisplays = AtomicLong(0)
    private val statsNonCacheableDisplays = AtomicLong(0)

    /**
     * When no scope is supplied, the SupervisorJob keeps one failed download from cancelling the
     * other coroutines in the scope.
     */
    private val scope = coroutineScope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private var saveJob: Job? = null
    private val saveDebounceMs = 5000L

    companion object {
        private const val INDEX_FILE = "cache-index.json"
    }

    private fun getCacheDir(): String = config.cacheDir

    /**
     * Each call cancels the pending save and restarts the delay, so bursts collapse into one
     * write. For example, three downloads finishing one second apart produce a single save five
     * seconds after the third.
     */
    private fun scheduleSave() {
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(saveDebounceMs)
            saveIndex()
        }
    }

    override suspend fun resolveUrl(url: String, contentType: ContentType): String {
        if (!ContentCache.isCacheable(contentType)) {
            statsNonCacheableDisplays.incrementAndGet()
            logger.debug { "Playback: Not cacheable ($contentType), streaming from remote: $url" }
            return url
        }

        statsCacheableDisplays.incrementAndGet()

        // A null entry means the URL was never cached or has since been evicted or purged.
        val entry = indexMutex.withLock { index.get(url) }
        if (entry == null) {
            statsMisses.incrementAndGet()
            logger.info { "Playback: CACHE MISS - not in index, streaming from remote: $url" }
            return url
        }

        // A stale entry whose file has vanished is dropped, so later lookups miss straight from
        // the index.
        if (!storage.exists(entry.localPath)) {
            indexMutex.withLock {
                index = index.copy(entries = index.entries - url)
            }
            statsMisses.incrementAndGet()
            logger.info { "Playback: CACHE MISS - file missing from disk, streaming from remote: $url" }
            return url
        }

        // Refreshing lastUsed keeps this entry from being the first eviction candidate and moves
        // it up in getInventory order.
        indexMutex.withLock {
            // Only lastUsed is replaced with the current time
            val updatedEntry = entry.copy(lastUsed = clock.now().toEpochMilliseconds())
            index = index.copy(entries = index.entries + (url to updatedEntry))
        }

        statsHits.incrementAndGet()
        // The index stores only the filename, so the path is rebuilt from the current config's
        // cacheDir.
        val cachedPath = "${getCacheDir()}/${entry.localPath}"
        logger.info { "Playback: CACHE HIT - playing from local cache: $cachedPath (original: $url)" }
        return cachedPath
    }

    /**
     * Returns at once without awaiting anything. Items already in the index or of non-cacheable
     * types are skipped, and each remaining item gets a coroutine that starts a download only if
     * none is already in flight for its URL.
     */
    override fun preload(items: List<PlaylistItem>) {
        items
            .filter { ContentCache.isCacheable(it.contentType) }
            .filter { index.get(it.url) == null }
            .forEach { item ->
                scope.async {
                    // The check and the insert share one mutex hold, so duplicate URLs in one
                    // list, or overlapping preload calls, start only one download.
                    activeDownloadsMutex.withLock {
                        if (!activeDownloads.containsKey(item.url)) {
                            val deferred = scope.async {
                                // At most the semaphore's permit count of downloads run at once;
                                // the rest suspend here until a permit frees.
                                downloadSemaphore.withPermit {
                                    downloadItem(item.url, item.contentType)
                                }
                            }
                            activeDownloads[item.url] = deferred
                        }
                    }
                }
            }
    }

    private suspend fun downloadItem(url: String, contentType: ContentType): CacheEntry? {
        try {
            val filename = ContentCache.urlToFilename(url)
            // The returned value is used as the entry size, which feeds totalSize and the eviction
            // check.
            val size = storage.download(url, filename)

            val now = clock.now().toEpochMilliseconds()
            val entry = CacheEntry(
                url = url,
                localPath = filename,
                size = size,
                cachedAt = now,
                contentType = contentType,
                lastUsed = now
            )

            // The entry is indexed before the URL leaves activeDownloads, so a concurrent preload
            // still sees the URL as either in flight or cached.
            indexMutex.withLock {
                index = index.copy(entries = index.entries + (url to entry))
            }

            activeDownloadsMutex.withLock {
                activeDownloads.remove(url)
            }

            statsDownloads.incrementAndGet()

            scheduleSave()

            // Eviction starts only when maxSizeBytes is exceeded, and then trims down to the lower
            // evictionTargetBytes.
            if (index.totalSize > config.maxSizeBytes) {
                evict()
            }

            return entry
        } catch (e: Exception) {
            // Clearing the in-flight marker on failure lets a later preload retry the URL; null is
            // returned to the Deferred.
            activeDownloadsMutex.withLock {
                activeDownloads.remove(url)
            }
            statsDownloadFailures.incrementAndGet()
            performanceCollector?.recordContentLoadFailure()
            return null
        }
    }

    /**
     * The locked set is copied before indexMutex is taken. File deletions then run while the mutex
     * is held.
     */
    private suspend fun evict() {
        val lockedSnapshot = lockedUrls.toSet()

        indexMutex.withLock {
            val targetSize = config.evictionTargetBytes
            var currentSize = index.totalSize

            // Least recently used first, skipping locked URLs, until the target size is reached
            val toEvict = mutableListOf<String>()
            // Worked example: total 120, target 80, with sizes in order 30 (locked), 25, 20, 40.
            // The loop skips 30, takes 25 (giving 95), takes 20 (giving 75), then stops because 75
            // is at or below 80. If locked entries block progress, the loop runs out of entries
            // above target.
            for (entry in index.entriesByLastUsed) {
                if (currentSize <= targetSize) break
                if (entry.url !in lockedSnapshot) {
                    toEvict.add(entry.url)
                    currentSize -= entry.size
                }
            }

            for (url in toEvict) {
                val entry = index.get(url) ?: continue
                storage.delete(entry.localPath)
                index = index.copy(entries = index.entries - url)
                statsEvictions.incrementAndGet()
            }
        }
    }

    override fun lock(url: String) {
        lockedUrls.add(url)
    }

    override fun unlock(url: String) {
        lockedUrls.remove(url)
    }

    /**
     * Lowering maxSizeBytes below the current total triggers eviction immediately.
     */
    override suspend fun updateConfig(config: CacheConfig) {
        this.config = config

        if (index.totalSize > config.maxSizeBytes) {
            evict()
        }
    }

    /**
     * A null argument keeps the current value. cacheDir and evictionTargetPercent are always
     * carried over unchanged.
     */
    override suspend fun updateCacheSettings(
        enabled: Boolean?,
        maxSizeBytes: Long?,
        maxConcurrentDownloads: Int?
    ) {
        val currentConfig = config
        val newConfig = CacheConfig(
            maxSizeBytes = maxSizeBytes ?: currentConfig.maxSizeBytes,
            cacheDir = currentConfig.cacheDir,
            evictionTargetPercent = currentConfig.evictionTargetPercent,
            maxConcurrentDownloads = maxConcurrentDownloads ?: currentConfig.maxConcurrentDownloads,
            enabled = enabled ?: currentConfig.enabled
        )
        updateConfig(newConfig)
    }

    /**
     * Builds a new snapshot on each read. Its fields are read one by one, so they may not match
     * each other under concurrent activity.
     */
    override val stats: CacheStats
        get() = CacheStats(
            totalSizeBytes = index.totalSize,
            maxSizeBytes = config.maxSizeBytes,
            entryCount = index.entries.size,
            lockedCount = lockedUrls.size,
            hits = statsHits.get(),
            misses = statsMisses.get(),
            downloads = statsDownloads.get(),
            downloadFailures = statsDownloadFailures.get(),
            evictions = statsEvictions.get(),
            cacheableDisplays = statsCacheableDisplays.get(),
            nonCacheableDisplays = statsNonCacheableDisplays.get()
        )

    /**
     * A file whose delete throws is still dropped from the index, because only locked entries are
     * kept, but it is not counted in itemsRemoved or bytesFreed.
     */
    override suspend fun purgeAll(): PurgeResult {
        val lockedSnapshot = lockedUrls.toSet()
        var itemsRemoved = 0
        var bytesFreed = 0L

        indexMutex.withLock {
            val toRemove = index.entries.filterKeys { it !in lockedSnapshot }
            for ((url, entry) in toRemove) {
                try {
                    storage.delete(entry.localPath)
                    bytesFreed += entry.size
                    itemsRemoved++
                } catch (e: Exception) {
                    logger.warn { "Failed to delete cache file: ${entry.localPath}" }
                }
            }
            index = index.copy(entries = index.entries.filterKeys { it in lockedSnapshot })
        }

        scheduleSave()
        logger.info { "Cache purged: removed $itemsRemoved items, freed ${bytesFreed / 1024}KB" }
        return PurgeResult(action = "purge_all", itemsRemoved = itemsRemoved, bytesFreed = bytesFreed)
    }

    /**
     * If the delete throws, the entry stays in the index. itemsRemoved is derived from bytesFreed,
     * so a removed zero-size entry reports 0.
     */
    override suspend fun purge(url: String): PurgeResult {
        if (url in lockedUrls) {
            logger.warn { "Cannot purge locked URL: $url" }
            return PurgeResult(action = "purge_url", itemsRemoved = 0, bytesFreed = 0, url = url)
        }

        var bytesFreed = 0L
        indexMutex.withLock {
            val entry = index.get(url)
            if (entry != null) {
                try {
                    storage.delete(entry.localPath)
                    bytesFreed = entry.size
                    index = index.copy(entries = index.entries - url)
                } catch (e: Exception) {
                    logger.warn { "Failed to delete cache file: ${entry.localPath}" }
                }
            }
        }

        scheduleSave()
        logger.info { "Cache purge URL: removed ${if (bytesFreed > 0) 1 else 0} item, freed ${bytesFreed / 1024}KB" }
        return PurgeResult(
            action = "purge_url",
            itemsRemoved = if (bytesFreed > 0) 1 else 0,
            bytesFreed = bytesFreed,
            url = url
        )
    }

    /**
     * Most recently used first. Example: 10 entries with limit 3 gives 3 items, totalCount 10,
     * truncated true. A negative limit makes take throw.
     */
    override suspend fun getInventory(limit: Int): CacheInventory {
        return indexMutex.withLock {
            val allEntries = index.entries.values.toList()
            val sortedEntries = allEntries.sortedByDescending { it.lastUsed }
            // truncated compares against the unsorted count; take only trims the list afterwards.
            val truncated = allEntries.size > limit
            val limitedEntries = sortedEntries.take(limit)

            val items = limitedEntries.map { entry ->
                CacheInventoryItem(
                    url = entry.url,
                    sizeBytes = entry.size,
                    contentType = entry.contentType.name,
                    cachedAt = entry.cachedAt,
                    lastUsed = entry.lastUsed
                )
            }

            CacheInventory(
                items = items,
                totalCount = allEntries.size,
                truncated = truncated,
                totalSizeBytes = index.totalSize
            )
        }
    }

    /**
     * Adds an entry without downloading anything, and neither schedules a save nor checks the size
     * limit.
     */
    internal suspend fun addToIndex(url: String, localPath: String, size: Long, contentType: ContentType) {
        indexMutex.withLock {
            val entry = CacheEntry(
                url,
                localPath,
                size,
                clock.now().toEpochMilliseconds(),
                contentType
            )
            index = index.copy(entries = index.entries + (url to entry))
        }
    }

    /**
     * Reads the index without indexMutex.
     */
    internal fun getEntry(url: String): CacheEntry? = index.get(url)

    internal suspend fun triggerEviction() {
        evict()
    }

    /**
     * A missing file, signalled by readText returning null, leaves the current index untouched.
     * Entries whose files no longer exist are dropped. Any exception, including a decode failure,
     * resets the index to empty.
     */
    suspend fun loadIndex() {
        try {
            val content = storage.readText(INDEX_FILE) ?: return

            val loadedIndex = json.decodeFromString<CacheIndex>(content)

            val validEntries = loadedIndex.entries.filterValues { entry ->
                storage.exists(entry.localPath)
            }

            indexMutex.withLock {
                index = loadedIndex.copy(entries = validEntries)
            }
        } catch (e: Exception) {
            logger.warn { "Failed to load cache index, starting fresh: ${e.message}" }
            indexMutex.withLock { index = CacheIndex() }
        }
    }

    /**
     * Encoding under the mutex keeps concurrent writers from swapping the index mid-save. Failures
     * are logged, not thrown.
     */
    suspend fun saveIndex() {
        indexMutex.withLock {
            try {
                val content = json.encodeToString(CacheIndex.serializer(), index)
                storage.writeText(INDEX_FILE, content)
            } catch (e: Exception) {
                logger.error { "Failed to save cache index: ${e.message}" }
            }
        }
    }
}
