/*
 * Chooses a video backend and, for the browser path, writes an HTML5 player page to a temp file
 * and loads it in an embedded CEF browser. The page reports back to Kotlin through a message
 * router, which turns those messages into the onEnded and onError callbacks. All browser-side
 * state is remembered under one key built from url and playbackId. A LaunchedEffect on that key
 * builds the client, router, temp file and browser in that order, and a DisposableEffect on the
 * same key tears them down. The composable body then shows a loading spinner, the Swing-hosted
 * browser, or an error text, depending on BrowserState.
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

import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.desktop.browser.BrowserState
import com.velsavan.vision.desktop.browser.JcefManager
import com.velsavan.vision.desktop.video.VideoContentVlcj
import com.velsavan.vision.desktop.video.VlcjManager

import io.github.oshai.kotlinlogging.KotlinLogging

import java.awt.BorderLayout
import java.io.File

import javax.swing.JPanel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandlerAdapter

private val logger = KotlinLogging.logger {}

/**
 * Renders video content using VLCJ or JCEF HTML5 video player.
 *
 * Uses VLCJ when available, falls back to HTML5 video via JCEF.
 *
 * @param url The video URL (MP4, HLS m3u8, or other VLC-supported format)
 * @param onEnded Called when video finishes playing, with actual duration in milliseconds
 * @param onError Called if video fails to load or play
 * @param onPlayerReady Called when VLCJ player is ready, with controls interface. Not used with JCEF.
 * @param playbackId Unique ID for this playback session. Forces browser cleanup and re-init when it changes.
 * @param modifier Compose modifier
 */
@Composable
fun VideoContent(
    url: String,
    onEnded: (durationMs: Long) -> Unit,
    onError: () -> Unit,
    onPlayerReady: ((VideoPlayerControls?) -> Unit)? = null,
    playbackId: Long = 0,
    modifier: Modifier = Modifier
) {
    // The backend is chosen on every recomposition from VlcjManager.isInitialized, and only the
    // VLCJ path receives onPlayerReady.
    if (VlcjManager.isInitialized) {
        logger.debug { "Using VLCJ for video playback" }
        VideoContentVlcj(url, onEnded, onError, onPlayerReady, playbackId, modifier)
    } else {
        logger.debug { "Using JCEF fallback for video playback" }
        VideoContentJcef(url, onEnded, onError, playbackId, modifier)
    }
}

@Composable
private fun VideoContentJcef(
    url: String,
    onEnded: (durationMs: Long) -> Unit,
    onError: () -> Unit,
    playbackId: Long = 0,
    modifier: Modifier = Modifier
) {
    // Pairing both values means replaying the same URL under a new playbackId still counts as new
    // content: going from ("a.mp4", 1) to ("a.mp4", 2) resets all five remembered states below and
    // reruns both effects.
    val contentKey = url to playbackId
    var browserState by remember(contentKey) { mutableStateOf<BrowserState>(BrowserState.Initializing) }
    var client by remember(contentKey) { mutableStateOf<CefClient?>(null) }
    var browser by remember(contentKey) { mutableStateOf<CefBrowser?>(null) }
    var messageRouter by remember(contentKey) { mutableStateOf<CefMessageRouter?>(null) }
    var tempFile by remember(contentKey) { mutableStateOf<File?>(null) }

    // Clean up the previous browser when the content key changes or on disposal
    DisposableEffect(contentKey) {
        onDispose {
            logger.info { "Cleaning up browser for URL change" }
            // This lambda captured the delegates of the previous key's remembered states, so on a
            // key change it releases the old browser and not the new one. The browser is closed
            // first, then the router is detached from the client before it is disposed, then the
            // client is disposed, and last the temp page is deleted.
            browser?.close(true)
            messageRouter?.let { router ->
                client?.removeMessageRouter(router)
                router.dispose()
            }
            client?.dispose()
            tempFile?.delete()
        }
    }

    // Initialize browser when url or playbackId changes (state already reset by remember keys)
    LaunchedEffect(contentKey) {
        logger.info { "VideoContentJcef initializing for URL: $url (playbackId: $playbackId)" }

        // Each failure path sets an Error state so the UI shows the reason, and it also calls
        // onError so the caller can move on.
        if (!JcefManager.isInitialized) {
            logger.error { "JCEF not initialized!" }
            browserState = BrowserState.Error("JCEF not initialized")
            onError()
            return@LaunchedEffect
        }

        val videoClient = JcefManager.createClient()
        if (videoClient == null) {
            logger.error { "Failed to create CEF client" }
            browserState = BrowserState.Error("Failed to create CEF client")
            onError()
            return@LaunchedEffect
        }
        client = videoClient

        // Every query from the page is handled here: "videoEnded:12345" gives onEnded(12345),
        // while a suffix that does not parse as a Long gives onEnded(0).
        val router = CefMessageRouter.create()
        router.addHandler(object : CefMessageRouterHandlerAdapter() {
            override fun onQuery(
                browser: CefBrowser?,
                frame: CefFrame?,
                queryId: Long,
                request: String?,
                persistent: Boolean,
                callback: CefQueryCallback?
            ): Boolean {
                logger.info { "Received JS message: $request" }
                when {
                    request?.startsWith("videoEnded:") == true -> {
                        val durationMs = request.substringAfter(":").toLongOrNull() ?: 0L
                        logger.info { "Video ended (duration=${durationMs}ms), advancing playlist" }
                        onEnded(durationMs)
                    }
                    // Requests matching neither pattern trigger no callback but are still answered
                    // below.
                    request == "videoError" -> {
                        logger.info { "Video error, skipping to next" }
                        onError()
                    }
                }
                // Every query gets an empty success reply and true is returned, which marks it as
                // handled.
                callback?.success("")
                return true
            }
        }, false)
        messageRouter = router
        // The router is attached before the browser exists and loads the page, so the page's
        // cefQuery calls have a handler.
        videoClient.addMessageRouter(router)

        // The page file and the browser are created on the Swing dispatcher, which keeps browser
        // creation on the AWT event thread that hosts its component.
        withContext(Dispatchers.Swing) {
            val html = generateVideoPlayerHtml(url)
            val file = File.createTempFile("video-player-", ".html")
            // deleteOnExit only covers files that onDispose did not already delete.
            file.deleteOnExit()
            file.writeText(html)
            // The file is stored in remembered state so the disposal step can delete it when the
            // key changes.
            tempFile = file

            val fileUrl = file.toURI().toString()
            logger.info { "Loading video player from: $fileUrl" }

            browser = JcefManager.createBrowser(videoClient, fileUrl)
            // Ready is set only after browser is assigned, so the Ready branch below normally
            // finds a browser; the null check there still guards against a missing one.
            browserState = BrowserState.Ready
            logger.info { "Video browser created and ready" }
        }
    }

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        when (val state = browserState) {
            is BrowserState.Initializing -> {
                VideoLoadingIndicator()
            }
            is BrowserState.Ready -> {
                // Remembering the factory per browser instance hands SwingPanel the same lambda
                // across recompositions instead of a new one each time.
                browser?.let { cefBrowser ->
                    val factory: () -> JPanel = remember(cefBrowser) {
                        {
                            // With BorderLayout.CENTER the browser component stretches to fill the
                            // panel and so fills the SwingPanel.
                            JPanel(BorderLayout()).apply {
                                add(cefBrowser.uiComponent, BorderLayout.CENTER)
                            }
                        }
                    }
                    SwingPanel(
                        factory = factory,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
            is BrowserState.Error -> {
                VideoErrorDisplay(state.message)
            }
        }
    }
}

// Escapes a value for a single-quoted JS string literal inside an inline <script>
private fun escapeJsString(input: String): String =
    input.replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("`", "\\`")
        .replace("<", "\\u003C")

private fun generateVideoPlayerHtml(url: String): String {
    // The script picks a playback path: a URL containing .m3u8 uses hls.js when it loaded and is
    // supported, and plays once the manifest is parsed. Otherwise the URL is assigned directly to
    // the video element. Fatal hls.js errors and element errors both send videoError. The ended
    // message reports duration in rounded milliseconds, so 12.3456 s gives 12346, and a missing or
    // NaN duration gives 0.
    return """
<!DOCTYPE html>
<html>
<head>
    <script src="https://cdn.jsdelivr.net/npm/hls.js@latest"></script>
    <style>
        * { margin: 0; padding: 0; }
        body { background: black; overflow: hidden; }
        video { width: 100vw; height: 100vh; object-fit: contain; }
    </style>
</head>
<body>
    <video id="video" autoplay playsinline></video>
    <script>
        const video = document.getElementById('video');
        const src = '${escapeJsString(url)}';

        function notifyEnded() {
            // video.duration is in seconds, convert to milliseconds
            const durationMs = Math.round((video.duration || 0) * 1000);
            window.cefQuery({ request: 'videoEnded:' + durationMs });
        }

        function notifyError() {
            window.cefQuery({ request: 'videoError' });
        }

        video.addEventListener('ended', notifyEnded);
        video.addEventListener('error', notifyError);

        if (src.includes('.m3u8') && typeof Hls !== 'undefined' && Hls.isSupported()) {
            const hls = new Hls();
            hls.loadSource(src);
            hls.attachMedia(video);
            hls.on(Hls.Events.ERROR, (event, data) => {
                if (data.fatal) {
                    notifyError();
                }
            });
            hls.on(Hls.Events.MANIFEST_PARSED, () => {
                video.play();
            });
        } else if (video.canPlayType('application/vnd.apple.mpegurl')) {
            // Safari native HLS
            video.src = src;
            video.play();
        } else {
            // Direct video file (MP4, WebM)
            video.src = src;
            video.play();
        }
    </script>
</body>
</html>
"""
}

@Composable
private fun VideoLoadingIndicator() {
    // The black background matches the player page's black body, so the change from loading to
    // playing does not flash a different color.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = Color.White)
            Text(
                "Loading video...",
                color = Color(0xFF888888),
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 16.dp)
            )
        }
    }
}

@Composable
private fun VideoErrorDisplay(message: String) {
    // The message comes from BrowserState.Error, which holds one of the two failure reasons set in
    // the LaunchedEffect.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "Video Error: $message",
            color = Color(0xFFFF6B6B),
            fontSize = 14.sp
        )
    }
}
