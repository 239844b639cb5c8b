/*
 * Starts the local server, registers generated player HTML under the given content id, and opens a
 * browser on that id's URL, publishing the browser and its Ready state through the passed Compose
 * states. If the server fails to start, it sets an error state, calls onError, and creates no
 * browser.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.runtime.MutableState
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.desktop.browser.BrowserState
import com.velsavan.vision.desktop.browser.JcefManager
import com.velsavan.vision.desktop.browser.YouTubeLocalServer
import org.cef.CefClient
import org.cef.browser.CefBrowser
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

internal fun startYouTubeBrowser(
    onError: () -> Unit,
    content: DisplayContent.YouTube,
    contentId: String,
    youtubeClient: CefClient,
    browserStateDelegate: MutableState<BrowserState>,
    browserDelegate: MutableState<CefBrowser?>,
) {
    if (!YouTubeLocalServer.start()) {
        logger.error { "Failed to start YouTube local server" }
        browserStateDelegate.value = BrowserState.Error("Failed to start local server")
        onError()
        return
    }

    val html = generateYouTubePlayerHtml(content)
    // Registering comes before creating the browser, so the content exists when the browser loads
    // the URL for this id.
    YouTubeLocalServer.registerContent(contentId, html)
    val url = YouTubeLocalServer.getUrl(contentId)
    logger.info { "Loading YouTube player from: $url" }
    browserDelegate.value = JcefManager.createBrowser(youtubeClient, url)
    browserStateDelegate.value = BrowserState.Ready
    logger.info { "YouTube browser created and ready" }
}
