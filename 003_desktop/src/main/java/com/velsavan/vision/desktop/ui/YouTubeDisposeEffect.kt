/*
 * Tears down a YouTube browser session when the Compose effect leaves. It withdraws the player
 * controls from the caller, stops playback, then detaches and closes the browser. It then releases
 * the message router and client and unregisters the page from the local server. Finally it clears
 * the shared states, so a later start begins again from Initializing.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.desktop.browser.BrowserState
import com.velsavan.vision.desktop.browser.YouTubeLocalServer
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger {}

internal class YouTubeDisposeEffect(
    private val onPlayerReady: ((VideoPlayerControls?) -> Unit)?,
    private val browserDelegate: MutableState<CefBrowser?>,
    private val messageRouterDelegate: MutableState<CefMessageRouter?>,
    private val clientDelegate: MutableState<CefClient?>,
    private val activeContentIdDelegate: MutableState<String?>,
    private val browserStateDelegate: MutableState<BrowserState>,
) : DisposableEffectResult {
    override fun dispose() {
        logger.info { "Cleaning up YouTube browser" }
        // Passing null tells the consumer that the earlier controls no longer apply, before the
        // browser they call into is closed.
        onPlayerReady?.invoke(null)

        // Playback is stopped and the view is taken out of its parent container before the browser
        // is closed.
        browserDelegate.value?.executeJavaScript("stopVideo()", "", 0)
        browserDelegate.value?.uiComponent?.also { comp ->
            comp.parent?.remove(comp)
        }
        browserDelegate.value?.close(true)

        // The router is removed from the client before the router is disposed, and both happen
        // before the client itself is disposed.
        messageRouterDelegate.value?.also { router ->
            clientDelegate.value?.removeMessageRouter(router)
            router.dispose()
        }
        clientDelegate.value?.dispose()
        activeContentIdDelegate.value?.also { id ->
            YouTubeLocalServer.unregisterContent(id)
        }

        // Each state is reset even if it was already null, so the effect can run on partly set-up
        // sessions.
        browserDelegate.value = null
        clientDelegate.value = null
        messageRouterDelegate.value = null
        activeContentIdDelegate.value = null
        browserStateDelegate.value = BrowserState.Initializing
    }
}
