package com.velsavan.vision.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.desktop.browser.YouTubeLocalServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class YouTubeContentTest {
    private val http = HttpClient.newHttpClient()

    private fun get(url: String) = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofString())

    @AfterEach
    fun stopServer() = YouTubeLocalServer.stop()

    @Test
    fun `the local server serves the generated player page until it is unregistered`() {
        assertTrue(YouTubeLocalServer.start())
        YouTubeLocalServer.registerContent("abc-1", generateYouTubePlayerHtml(DisplayContent.YouTube(videoId = "abc", duration = 30)))

        val page = get(YouTubeLocalServer.getUrl("abc-1"))
        assertEquals(200, page.statusCode())
        assertTrue("videoId: 'abc'" in page.body())
        // Without YouTube's servers the API script fails, and the page reports that as a player error.
        assertTrue("onerror=\"window.cefQuery({ request: 'playerError:0' })\"" in page.body())

        YouTubeLocalServer.unregisterContent("abc-1")
        assertEquals(404, get(YouTubeLocalServer.getUrl("abc-1")).statusCode())
    }

    @Test
    fun `page messages reach the player callbacks`() {
        val errorCode = mutableStateOf<Int?>(null)
        val ended = mutableListOf<Long>()
        val handler = YouTubeMessageRouterHandler(null, { ended += it }, null, null, errorCode)

        handler.onQuery(null, null, 1, "playerError:150", false, null)
        handler.onQuery(null, null, 2, "videoEnded:1234", false, null)

        assertEquals(150, errorCode.value)
        assertEquals(listOf(1234L), ended)
    }
}
