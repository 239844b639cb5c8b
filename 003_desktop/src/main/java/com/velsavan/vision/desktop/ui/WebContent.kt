/*
 * Shows a web page inside a Compose layout by embedding a CEF browser, built from JcefManager's
 * shared client, in a SwingPanel. A first effect checks that JCEF is initialized and that a client
 * exists, then creates the browser on the Swing thread and moves browserState from Initializing to
 * Ready, or to Error with a message. A second effect, keyed on url and browser, loads later URL
 * changes into that same browser, and currentUrl records the URL last sent to it. When the
 * composable leaves composition, the page's media is stopped, the browser's component is detached
 * and the browser is closed.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsavan.vision.desktop.browser.BrowserState
import com.velsavan.vision.desktop.browser.JcefManager

import io.github.oshai.kotlinlogging.KotlinLogging

import java.awt.BorderLayout

import javax.swing.JPanel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

import org.cef.CefClient
import org.cef.browser.CefBrowser

private val logger = KotlinLogging.logger {}

/**
 * WebContent - Embeds a shared CEF browser using SwingPanel.
 * Uses the shared CefClient from JcefManager.
 */
@Composable
fun WebContent(
    url: String,
    modifier: Modifier = Modifier
) {
    // Changes at most once, in the first effect: to Ready after the browser exists, or to Error if
    // a check fails.
    var browserState by remember { mutableStateOf<BrowserState>(BrowserState.Initializing) }
    var client by remember { mutableStateOf<CefClient?>(null) }
    var browser by remember { mutableStateOf<CefBrowser?>(null) }
    // Starts equal to url, so the URL effect does nothing until the url parameter differs from the
    // last URL sent to the browser.
    var currentUrl by remember { mutableStateOf(url) }

    // Create browser on first composition
    LaunchedEffect(Unit) {
        logger.info { "WebContent LaunchedEffect starting for URL: $url" }
        
        // The checks run in order, initialized and then client. Each failure sets its own Error
        // message and ends the effect with browser still null.
        if (!JcefManager.isInitialized) {
            logger.error { "JCEF not initialized!" }
            browserState = BrowserState.Error("JCEF not initialized")
            return@LaunchedEffect
        }

        val sharedClient = JcefManager.client
        if (sharedClient == null) {
            logger.error { "No shared CEF client available" }
            browserState = BrowserState.Error("No CEF client available")
            return@LaunchedEffect
        }

        client = sharedClient
        logger.info { "Using shared CEF client" }

        // Create browser on Swing EDT
        logger.info { "Switching to Swing dispatcher to create browser..." }
        // Assigning browser here also restarts the URL effect, since browser is one of its keys.
        withContext(Dispatchers.Swing) {
            logger.info { "On Swing EDT, creating browser for URL: $url" }
            val newBrowser = JcefManager.createBrowser(sharedClient, url)
            logger.info { "Browser created: $newBrowser" }
            browser = newBrowser
            currentUrl = url
            // Ready is set after browser is assigned, so the Ready branch below normally finds a
            // non-null browser.
            browserState = BrowserState.Ready
            logger.info { "Browser state set to Ready" }
        }
    }

    // React to URL changes - load new URL in existing browser
    LaunchedEffect(url, browser) {
        // This effect also runs on first composition, when url still equals currentUrl, so the
        // page is not loaded twice. A change made while the browser is still null is loaded once
        // the browser is set and its native side, which gives a URL, exists: CEF drops a load sent
        // before that.
        if (url != currentUrl && browser != null) {
            // The loop polls every 100 ms. If url changes again, Compose cancels this effect and
            // starts it with the newer URL, so only the latest URL is loaded.
            while (browser?.url.isNullOrEmpty()) delay(100)
            logger.info { "Loading new URL: $url" }
            browser?.loadURL(url)
            // Recording the URL stops later recompositions with the same url from loading it
            // again.
            currentUrl = url
        }
    }

    // Cleanup when composable leaves composition
    DisposableEffect(Unit) {
        // If the browser was never created, every browser call below is skipped by the safe calls.
        // Otherwise the steps run in order: stop media, detach the component, then force-close.
        onDispose {
            logger.info { "Disposing WebContent browser" }
            // Try to stop any media in the browser before closing
            browser?.executeJavaScript(
                "document.querySelectorAll('video, audio').forEach(function(el) { el.pause(); el.src = ''; });\n" +
                "document.querySelectorAll('iframe').forEach(function(el) { el.src = ''; });",
                "",
                0
            )
            // Remove UI component from parent first
            browser?.let { b ->
                val component = b.getUIComponent()
                component?.let { c ->
                    c.parent?.remove(c)
                }
            }
            browser?.close(true)
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // The value is copied to a local so that the Error branch can smart-cast and read message.
        when (val state = browserState) {
            is BrowserState.Initializing -> {
                LoadingIndicator()
            }

            is BrowserState.Ready -> {
                // In the Ready state, a null browser renders nothing inside the Box.
                browser?.let { cefBrowser ->
                    SwingPanel(
                        factory = {
                            JPanel(BorderLayout()).apply {
                                // The factory runs when the panel is first created, and the same
                                // component is the one removed from its parent on dispose.
                                add(cefBrowser.getUIComponent(), BorderLayout.CENTER)
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }

            is BrowserState.Error -> {
                // The url parameter is shown here, which may differ from currentUrl if the failure
                // happened before any load.
                ErrorDisplay(state.message, url)
            }
        }
    }
}

@Composable
private fun LoadingIndicator() {
    // Uses the same background colour as ErrorDisplay, so the switch between states keeps one
    // backdrop.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF2D2D44)),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color.White)
            Text(
                text = "Loading browser...",
                modifier = Modifier.padding(top = 16.dp),
                color = Color(0xFF8888AA),
                fontSize = 14.sp
            )
        }
    }
}

@Composable
private fun ErrorDisplay(message: String, url: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF2D2D44)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The heading text is fixed, and the specific cause comes from the message below it.
            Text(text = "Browser Error", color = Color(0xFFFF6B6B), fontSize = 24.sp)
            Text(
                text = message,
                modifier = Modifier.padding(top = 16.dp),
                color = Color(0xFF8888AA),
                fontSize = 14.sp
            )
            Text(
                text = "URL: $url",
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFF666688),
                fontSize = 12.sp
            )
        }
    }
}
