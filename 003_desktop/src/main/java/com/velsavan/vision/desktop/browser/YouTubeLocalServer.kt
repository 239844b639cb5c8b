/*
 * Serves HTML pages that callers register by id from an in-memory map, over a loopback-only HTTP
 * server on an OS-assigned port. Call start() before getUrl(), because port stays 0 until the
 * server binds. handleRequest looks up the path segment after "/youtube/" in the map that
 * registerContent fills. stop() clears every registered page and resets the started flag, so
 * start() can run again.
 */
package com.velsavan.vision.desktop.browser

import io.github.oshai.kotlinlogging.KotlinLogging
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

private val logger = KotlinLogging.logger {}

/**
 * Local HTTP server that serves YouTube player HTML content.
 */
object YouTubeLocalServer {
    private var server: HttpServer? = null
    private var port: Int = 0
    /**
     * A concurrent map is needed because callers register pages on their own threads while the
     * server's executor thread reads them.
     */
    private val content = ConcurrentHashMap<String, String>()
    private val started = AtomicBoolean(false)

    /**
     * Get the server port (available after start())
     */
    fun getPort(): Int = port

    /**
     * Start the local HTTP server.
     * Uses a random available port.
     */
    @Synchronized
    fun start(): Boolean {
        // Repeated calls return true without binding a second server.
        if (started.get()) {
            return true
        }

        return try {
            // Create server on random port
            val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            // A single-thread executor means requests are handled one at a time.
            httpServer.executor = Executors.newSingleThreadExecutor()
            httpServer.createContext("/youtube") { exchange -> handleRequest(exchange) }
            httpServer.start()

            // The real port is known only after binding, and getUrl builds its addresses from this
            // value.
            port = httpServer.address.port
            server = httpServer
            started.set(true)
            logger.info { "YouTube local server started on port $port" }
            true
        } catch (e: Exception) {
            logger.error(e) { "Failed to start YouTube local server" }
            false
        }
    }

    /**
     * Stop the server
     */
    @Synchronized
    fun stop() {
        if (!started.get()) return

        try {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server?.stop(0)
            (server?.executor as? java.util.concurrent.ExecutorService)?.shutdown()
            server = null
            // After a restart, pages must be registered again.
            content.clear()
            started.set(false)
            logger.info { "YouTube local server stopped" }
        } catch (e: Exception) {
            logger.error(e) { "Error stopping YouTube local server" }
        }
    }

    /**
     * Register HTML content for a specific ID.
     */
    fun registerContent(id: String, html: String) {
        content[id] = html
        logger.debug { "Registered YouTube content: $id" }
    }

    /**
     * Unregister content for an ID
     */
    fun unregisterContent(id: String) {
        content.remove(id)
        logger.debug { "Unregistered YouTube content: $id" }
    }

    /**
     * Get the URL for a registered content ID
     */
    fun getUrl(id: String): String {
        // Registration is not checked here, so an unknown id only fails later with a 404.
        return "http://127.0.0.1:$port/youtube/$id"
    }

    private fun handleRequest(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            // For example, "/youtube/abc" becomes the key "abc".
            val id = path.removePrefix("/youtube/")

            val html = content[id]
            if (html != null) {
                // Content-Length uses the UTF-8 byte count rather than the character count, so
                // multibyte text is sized correctly.
                val bytes = html.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                exchange.responseHeaders.add("Cache-Control", "no-cache")
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                val response = "Not Found"
                // "Not Found" is ASCII, so its character length equals its byte length.
                exchange.sendResponseHeaders(404, response.length.toLong())
                exchange.responseBody.use { it.write(response.toByteArray()) }
            }
        } catch (e: Exception) {
            logger.error(e) { "Error handling YouTube server request" }
            try {
                // This is best effort: if headers were already sent, this call throws and the
                // exception is ignored.
                exchange.sendResponseHeaders(500, 0)
                exchange.responseBody.close()
            } catch (_: Exception) {}
        }
    }
}
