/*
 * Tests ContentCacheImpl end to end against a local HTTP server and a temporary directory.
 * Preloading downloads the files, resolveUrl serves cached files or passes URLs through, eviction
 * spares locked entries, purges skip locked ones, and an HTTP error counts as a failed download. A
 * test clock moves one second after each download, so entries get distinct access times and the
 * eviction order is fixed.
 */
package com.velsavan.vision.client.cache

import com.sun.net.httpserver.HttpServer
import com.velsavan.vision.client.testing.TestClock
import com.velsavan.vision.client.testing.waitUntil
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.PlaylistItem
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ContentCacheImplTest {
    @TempDir
    lateinit var tmp: Path
    private val dir get() = tmp.toString()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Fixed start time; only the download helper moves it.
     */
    private val clock = TestClock(Instant.fromEpochMilliseconds(1_000_000))

    /** Serves /<name> as 100 bytes of the name's first letter, with 404 for /missing… names. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ByteArray(100) { ex.requestURI.path[1].code.toByte() }
            // The length is 100 for a 404 too, so the error answer still has a body.
            ex.sendResponseHeaders(if (ex.requestURI.path.startsWith("/missing")) 404 else 200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        start()
    }
    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    @AfterEach
    fun tearDown() {
        scope.cancel()
        server.stop(0)
    }

    private fun cache(maxSize: Long) =
        ContentCacheImpl(CacheStorage(dir), CacheConfig(maxSizeBytes = maxSize, cacheDir = dir), clock, scope)

    /**
     * Waits for the download counter to rise by exactly one, then advances the clock so the next
     * entry counts as newer.
     */
    private fun ContentCacheImpl.download(name: String) {
        val before = stats.downloads
        preload(listOf(PlaylistItem(contentType = ContentType.IMAGE, url = url(name))))
        waitUntil { stats.downloads == before + 1 }
        clock.time += 1.seconds
    }

    @Test
    fun `preloaded media is downloaded and then served from disk`() = runBlocking {
        val cache = cache(maxSize = 10_000)
        cache.download("a.jpg")

        val local = cache.resolveUrl(url("a.jpg"), ContentType.IMAGE)

        // Compared as lists because arrays compare by identity.
        assertEquals(ByteArray(100) { 'a'.code.toByte() }.toList(), File(local).readBytes().toList())
        // Streams are never cached and pass through unchanged.
        assertEquals(url("live"), cache.resolveUrl(url("live"), ContentType.URL))
        val stats = cache.stats
        assertEquals(100, stats.totalSizeBytes)
        // 1.0 means the URL-type lookup counted as neither hit nor miss; only the image lookup
        // counted, and it was a hit.
        assertEquals(1.0, stats.hitRate)
        assertEquals(1, cache.getInventory().totalCount)
    }

    @Test
    fun `eviction drops the least recently used unlocked entry and purges keep locked ones`() = runBlocking {
        // 250 bytes max, evicting down to 200.
        val cache = cache(maxSize = 250)
        cache.download("a.jpg")
        cache.download("b.jpg")
        cache.lock(url("a.jpg"))
        // c brings the total to 300 bytes, over the 250 limit, so one entry has to go.
        cache.download("c.jpg")
        waitUntil { cache.stats.evictions == 1L }

        // a is oldest but locked, so b goes.
        assertEquals(url("b.jpg"), cache.resolveUrl(url("b.jpg"), ContentType.IMAGE))
        assertFalse(File(dir, ContentCache.urlToFilename(url("b.jpg"))).exists())

        // Only c is purged: a is locked and b is already gone, so 1 item and 100 bytes.
        val all = cache.purgeAll()
        assertEquals(1, all.itemsRemoved)
        assertEquals(100, all.bytesFreed)
        // A locked entry survives a single purge, and is removed once it is unlocked.
        assertEquals(0, cache.purge(url("a.jpg")).itemsRemoved)
        cache.unlock(url("a.jpg"))
        assertEquals(1, cache.purge(url("a.jpg")).itemsRemoved)
        assertEquals(0, cache.stats.entryCount)
    }

    @Test
    fun `an error answer is counted as a failed download and not cached`() = runBlocking {
        val cache = cache(maxSize = 10_000)
        cache.preload(listOf(PlaylistItem(contentType = ContentType.IMAGE, url = url("missing.jpg"))))
        waitUntil { cache.stats.downloadFailures == 1L }

        assertEquals(url("missing.jpg"), cache.resolveUrl(url("missing.jpg"), ContentType.IMAGE))
        assertEquals(0, cache.stats.entryCount)
    }
}
