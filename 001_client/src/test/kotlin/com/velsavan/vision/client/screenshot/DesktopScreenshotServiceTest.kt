/*
 * Tests DesktopScreenshotService uploads against an in-process JDK HttpServer on a loopback port.
 * The handler records each request's method, Content-Type and body in a queue. It answers with the
 * code held in status, so a test can make the server refuse uploads. A server is created for each
 * test instance and stopped after each test.
 */
package com.velsavan.vision.client.screenshot

import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopScreenshotServiceTest {
    private var status = 200
    private val uploads = LinkedBlockingQueue<Triple<String, String?, ByteArray>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/screenshots/") { exchange ->
            val body = exchange.requestBody.readBytes()
            uploads.add(Triple(exchange.requestMethod, exchange.requestHeaders.getFirst("Content-Type"), body))
            // A response length of -1 means no response body is sent.
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        start()
    }
    /**
     * Port 0 at creation lets the system choose a port, and the real one is read back from the
     * bound address.
     */
    private val uploadUrl = "http://127.0.0.1:${server.address.port}/screenshots/shot.jpg"

    @AfterEach
    fun stopServer() = server.stop(0)

    @Test
    fun `a captured window image is PUT to the upload url as a JPEG`() {
        // Window captures come as ARGB; JPEG needs them turned into RGB first.
        val image = BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB).apply {
            createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, 320, 200); dispose() }
        }

        // The server answers 200 here, so upload is expected to report success.
        assertTrue(DesktopScreenshotService().upload(image, uploadUrl))

        // take blocks until the handler has queued the request.
        val (method, contentType, body) = uploads.take()
        assertEquals("PUT", method)
        assertEquals("image/jpeg", contentType)
        val jpeg = ImageIO.read(body.inputStream())
        assertEquals(320 to 200, jpeg.width to jpeg.height)
        // A strongly red, almost blue-free centre pixel shows the orange fill survived the
        // ARGB-to-RGB conversion, allowing for JPEG loss.
        assertTrue(Color(jpeg.getRGB(160, 100)).let { it.red > 240 && it.blue < 16 })
    }

    @Test
    fun `a refused upload and a missing window both report false`() {
        status = 500
        assertFalse(DesktopScreenshotService().upload(BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), uploadUrl))
        // The refused request still reached the server once, so the false result comes from the
        // 500 status, not from a failed send.
        assertEquals(1, uploads.size)

        // Without a window nothing is captured, so nothing is uploaded.
        assertFalse(runBlocking { DesktopScreenshotService { null }.captureAndUpload(uploadUrl) })
        assertEquals(1, uploads.size)
    }
}
