package com.velsavan.vision.desktop.ui

import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import com.sun.net.httpserver.HttpServer
import com.velsavan.vision.client.cache.CacheConfig
import com.velsavan.vision.client.cache.CacheStorage
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.PlaylistItem
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ImageContentTest {
    @TempDir
    lateinit var tmp: Path
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/sample.png"

    @AfterEach
    fun tearDown() {
        scope.cancel()
        server.stop(0)
    }

    private suspend fun load(model: String) =
        SingletonImageLoader.get(PlatformContext.INSTANCE).execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(model).build())

    @Test
    fun `an image loads from its http URL and from the cache's local copy`() = runBlocking {
        assertTrue(load(url) is SuccessResult)

        val cache = ContentCacheImpl(CacheStorage(tmp.toString()), CacheConfig(maxSizeBytes = 1_000_000, cacheDir = tmp.toString()), coroutineScope = scope)
        cache.preload(listOf(PlaylistItem(contentType = ContentType.IMAGE, url = url)))
        val deadline = System.currentTimeMillis() + 10_000
        while (cache.stats.downloads < 1 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val local = cache.resolveUrl(url, ContentType.IMAGE)

        assertNotEquals(url, local)
        assertTrue(load(local) is SuccessResult)
    }
}
