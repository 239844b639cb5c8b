/*
 * Shows a YouTube video inside an embedded Chromium (JCEF) browser as a Compose element and
 * reports playback events back to the caller. When the videoId/playbackId pair changes, one effect
 * creates a CEF client, attaches a request handler and a message router, and then builds the
 * browser on the Swing thread. Another effect, keyed on the same pair, releases those resources.
 * State is held in remembered MutableState objects that are passed whole to the helpers, so the
 * helpers can write them. The generated HTML page talks back only through cefQuery strings such as
 * 'playerReady', 'stateChanged:…', 'videoEnded:<ms>', 'userPaused', 'userResumed' and
 * 'playerError:<code>'.
 */
package com.velsavan.vision.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.desktop.EnvironmentConfig
import com.velsavan.vision.desktop.browser.BrowserState
import com.velsavan.vision.desktop.browser.JcefManager
import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.BorderLayout
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefMessageRouter

private val logger = KotlinLogging.logger {}

/**
 * Renders YouTube content using JCEF (Embedded Chromium).
 *
 * @param content The YouTube content to render
 * @param onEnded Callback when video ends
 * @param onError Callback on error
 * @param modifier Compose modifier for layout
 */
@Composable
fun YouTubeContent(
    content: DisplayContent.YouTube,
    onEnded: (Long) -> Unit,
    onError: () -> Unit,
    onPlayerReady: ((VideoPlayerControls?) -> Unit)? = null,
    onUserPaused: (() -> Unit)? = null,
    onUserResumed: (() -> Unit)? = null,
    visible: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Key on both videoId and playbackId to ensure DisposableEffect cleanup
    // when playbackId changes.
    val contentKey = content.videoId to content.playbackId

    // Each state is kept as its MutableState object as well as its delegated local, because the
    // helper calls below take the object and write to it; the delegated local only gives short
    // read/write access inside this function.
    val browserStateDelegate = remember { mutableStateOf<BrowserState>(BrowserState.Initializing) }
    var browserState by browserStateDelegate
    val clientDelegate = remember { mutableStateOf<CefClient?>(null) }
    var client by clientDelegate
    val browserDelegate = remember { mutableStateOf<CefBrowser?>(null) }
    // This is read-only here, since only code that receives browserDelegate assigns the browser.
    val browser by browserDelegate
    val messageRouterDelegate = remember { mutableStateOf<CefMessageRouter?>(null) }
    var messageRouter by messageRouterDelegate
    val activeContentIdDelegate = remember { mutableStateOf<String?>(null) }
    var activeContentId by activeContentIdDelegate
    // Track player error codes from JS (100=not found, 101/150=embed restricted)
    val playerErrorCodeDelegate = remember { mutableStateOf<Int?>(null) }
    val playerErrorCode by playerErrorCodeDelegate

    // Clean up browser resources when content changes
    DisposableEffect(contentKey) {
        // The delegates go in by reference so that the cleanup reads their current values when the
        // key changes, not the values captured at first composition.
        YouTubeDisposeEffect(
            onPlayerReady, browserDelegate, messageRouterDelegate, clientDelegate,
            activeContentIdDelegate, browserStateDelegate
        )
    }

    // Initialize browser when content changes
    LaunchedEffect(contentKey) {
        // For example, videoId "abc" with playbackId 7 gives "abc-7", so replaying the same video
        // under a new playbackId still counts as new content.
        val contentId = "${content.videoId}-${content.playbackId}"
        // A code left from the previous content would keep the same code from being reported again.
        playerErrorCodeDelegate.value = null
        // This is recorded before either early return, so a failed start still marks which content
        // is current.
        activeContentId = contentId

        logger.info { "YouTubeContent initializing for videoId: ${content.videoId} (playbackId: ${content.playbackId})" }

        // Check JCEF is initialized
        if (!JcefManager.isInitialized) {
            logger.error { "JCEF not initialized!" }
            browserState = BrowserState.Error("JCEF not initialized")
            onError()
            return@LaunchedEffect
        }

        val newClient = JcefManager.createClient()
        if (newClient == null) {
            logger.error { "Failed to create CEF client" }
            browserState = BrowserState.Error("Failed to create CEF client")
            onError()
            return@LaunchedEffect
        }

        client = newClient

        // Set up request handler for the app origin
        val appOrigin = EnvironmentConfig.apiBaseUrl
        // The request handler and the message router are both attached to the new client before
        // the browser is created in the next step.
        newClient.addRequestHandler(YouTubeRequestHandler(appOrigin))

        // Set up message router for JS-to-Kotlin communication
        val router = CefMessageRouter.create()
        // Passing false to addHandler adds this handler after any handlers the router already has,
        // rather than in front of them.
        router.addHandler(
            YouTubeMessageRouterHandler(onPlayerReady, onEnded, onUserPaused, onUserResumed, playerErrorCodeDelegate),
            false
        )
        messageRouter = router
        newClient.addMessageRouter(router)

        // Create browser on Swing EDT
        withContext(Dispatchers.Swing) {
            startYouTubeBrowser(onError, content, contentId, newClient, browserStateDelegate, browserDelegate)
        }
    }

    // Handle player errors reported from JS
    // Error codes: 100 = video not found/removed, 101/150 = embed restricted by owner
    LaunchedEffect(playerErrorCode) {
        // A null code (the reset done when content changes) does nothing. Any change of code
        // cancels a pending 5-second wait and starts a new one.
        val errorCode = playerErrorCode ?: return@LaunchedEffect

        // Code 0, sent by the page when the IFrame API script fails to load, falls to the last
        // branch: "Playback error (code 0)".
        val reason = when (errorCode) {
            2 -> "Invalid video parameter"
            5 -> "HTML5 player error"
            100 -> "Video not found or removed"
            101, 150 -> "This video cannot be played in an embedded player"
            else -> "Playback error (code $errorCode)"
        }
        browserState = BrowserState.Error(reason)

        // Show the error briefly before reporting it
        delay(5_000)
        // If the code or the composition changes during the delay, this coroutine is cancelled and
        // onError is not called for the old code.
        onError()
    }

    // Render based on state
    Box(
        modifier = modifier.then(
            if (visible) Modifier.fillMaxSize() else Modifier.size(0.dp)
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // The mode is picked by browserState alone. A Ready state whose browser is still null
        // draws nothing.
        when (val state = browserState) {
            is BrowserState.Initializing -> {
                YouTubeLoadingIndicator()
            }

            is BrowserState.Ready -> {
                // Embed the CEF browser UI component in Compose.
                val currentBrowser = browser
                if (currentBrowser != null) {
                    // SwingPanel's factory runs only when the panel is first created, so a browser
                    // created later is swapped in through update, which compares the panel's first
                    // child with the current UI component.
                    SwingPanel(
                        factory = {
                            // Wrap the browser UI component in a JPanel
                            JPanel(BorderLayout()).apply {
                                add(currentBrowser.uiComponent, BorderLayout.CENTER)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { container ->
                            // Swap in the new browser UI component if it changed
                            val existing = if (container.componentCount > 0) container.getComponent(0) else null
                            if (existing != currentBrowser.uiComponent) {
                                container.removeAll()
                                container.add(currentBrowser.uiComponent, BorderLayout.CENTER)
                                container.revalidate()
                                container.repaint()
                            }
                        }
                    )
                }
            }

            is BrowserState.Error -> {
                YouTubeErrorDisplay(state.message)
            }
        }
    }
}

/**
 * Escapes a string for safe embedding in a JavaScript string literal.
 */
private fun escapeJsString(value: String): String {
    // The backslash is escaped first, so backslashes added by the later replacements are not
    // doubled. For example, a'b becomes a\'b, not a\\'b.
    return value
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("`", "\\`")
}

/**
 * Generates the HTML page that loads the YouTube IFrame API.
 * Communication with Kotlin uses cefQuery via window.cefQuery.
 */
internal fun generateYouTubePlayerHtml(content: DisplayContent.YouTube): String {
    // playerVars take 1/0 flags, while loop is written as a JavaScript true/false literal.
    val autoplayInt = if (content.autoplay) 1 else 0
    val muteInt = if (content.muted) 1 else 0
    val loopStr = content.loop.toString().lowercase()
    // With no endTime, the page gets the JavaScript literal null, and the polling fallback then
    // uses the video's own duration.
    val endParam = content.endTime?.toString() ?: "null"
    // JavaScript compares this against Date.now() differences in milliseconds. For example, a
    // duration of 30 gives 30000.
    val maxDurationMs = content.duration * 1000

    // videoId is the only value passed through escapeJsString before it is placed in the page. In
    // handleVideoEnded, a looping video with maxDuration 60000 restarts if 45000 ms have passed,
    // but at 61000 ms it sends 'videoEnded:61000' once, because endedSent blocks repeats.
    // programmaticAction marks pauses and plays started by pauseVideo/resumeVideo so they are not
    // reported as user actions. userInteractionEnabled becomes true only after the first PLAYING,
    // so the first start is never reported as 'userResumed'. The one-second poll ends a video with
    // duration 120 once currentTime reaches 119.5. For looping videos, it also forces the end at
    // maxDuration plus 10 seconds.
    return """
<!DOCTYPE html>
<html>
<head>
    <style>
        * { margin: 0; padding: 0; }
        body { background: #000; overflow: hidden; }
        #player { width: 100vw; height: 100vh; }
    </style>
</head>
<body>
    <div id="player"></div>
    <script src="https://www.youtube.com/iframe_api" onerror="window.cefQuery({ request: 'playerError:0' })"></script>
    <script>
        var player;
        var startTime = ${content.startTime};
        var endTime = $endParam;
        var shouldLoop = $loopStr;
        var maxDuration = $maxDurationMs;
        var playbackStartedAt = null;
        var endedSent = false;

        function handleVideoEnded() {
            var elapsed = playbackStartedAt ? (Date.now() - playbackStartedAt) : 0;
            if (shouldLoop && elapsed < maxDuration) {
                programmaticAction = true;
                player.seekTo(startTime);
                player.playVideo();
            } else if (!endedSent) {
                endedSent = true;
                window.cefQuery({ request: 'videoEnded:' + elapsed });
            }
        }

        function onYouTubeIframeAPIReady() {
            player = new YT.Player('player', {
                videoId: '${escapeJsString(content.videoId)}',
                playerVars: {
                    autoplay: $autoplayInt,
                    mute: $muteInt,
                    start: startTime,
                    end: endTime,
                    rel: 0,
                    controls: 0,
                    modestbranding: 1,
                    playsinline: 1,
                    enablejsapi: 1
                },
                events: {
                    onReady: onPlayerReady,
                    onStateChange: onPlayerStateChange,
                    onError: onPlayerError
                }
            });
        }

        function onPlayerReady(event) {
            window.cefQuery({ request: 'playerReady' });
        }

        var programmaticAction = false;
        var userInteractionEnabled = false;

        function onPlayerStateChange(event) {
            var stateNames = {'-1':'UNSTARTED','0':'ENDED','1':'PLAYING','2':'PAUSED','3':'BUFFERING','5':'CUED'};
            window.cefQuery({ request: 'stateChanged:' + (stateNames[event.data] || event.data) });

            if (event.data === YT.PlayerState.PLAYING && !playbackStartedAt) {
                playbackStartedAt = Date.now();
            }

            if (event.data === YT.PlayerState.ENDED) {
                handleVideoEnded();
            }

            if (userInteractionEnabled && !programmaticAction) {
                if (event.data === YT.PlayerState.PAUSED) {
                    window.cefQuery({ request: 'userPaused' });
                } else if (event.data === YT.PlayerState.PLAYING) {
                    window.cefQuery({ request: 'userResumed' });
                }
            }
            // A restart passes through ENDED and BUFFERING before PLAYING.
            if (event.data !== YT.PlayerState.ENDED && event.data !== YT.PlayerState.BUFFERING) programmaticAction = false;

            if (event.data === YT.PlayerState.PLAYING) {
                userInteractionEnabled = true;
            }
        }

        function onPlayerError(event) {
            window.cefQuery({ request: 'playerError:' + event.data });
        }

        // Fallback: poll player to detect video end in case ENDED event doesn't fire in JCEF.
        // Checks every second if the video has reached its natural end or exceeded maxDuration.
        setInterval(function() {
            if (endedSent || !player || !player.getPlayerState) return;
            var state = player.getPlayerState();
            var currentTime = player.getCurrentTime();
            var videoDuration = player.getDuration();

            // Detect video reached its natural end (or endTime).
            // Don't require a specific player state - JCEF may not transition
            // out of PLAYING even when the video finishes.
            var effectiveEnd = (endTime !== null && endTime > 0) ? endTime : videoDuration;
            if (effectiveEnd > 0 && currentTime >= effectiveEnd - 0.5) {
                handleVideoEnded();
            }

            // Absolute timeout for looping videos: maxDuration + 10s.
            // Non-looping videos rely on the natural end detection above,
            // with the Kotlin-side PlaylistEngine timeout as final backstop.
            if (shouldLoop && playbackStartedAt && (Date.now() - playbackStartedAt) >= maxDuration + 10000) {
                handleVideoEnded();
            }
        }, 1000);

        function pauseVideo() { programmaticAction = true; if (player) player.pauseVideo(); }
        function resumeVideo() { programmaticAction = true; if (player) player.playVideo(); }
        function stopVideo() { if (player) player.stopVideo(); }
    </script>
</body>
</html>
        """.trimIndent()
}

/**
 * Loading indicator shown while browser initializes.
 */
@Composable
private fun YouTubeLoadingIndicator() {
    // The black background matches the page's own background, so there is no visible flash of
    // colour while the browser is being set up.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(
                text = "Loading YouTube...",
                modifier = Modifier.padding(top = 16.dp),
                color = Color(0xFF888888),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Error display for YouTube content.
 */
@Composable
private fun YouTubeErrorDisplay(message: String) {
    // This stays on screen for the 5 seconds before onError when the error comes from a player
    // error code. Setup failures set the same state and call onError at the same time.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "YouTube Error: $message",
            color = Color(0xFFFF6B6B),
            fontSize = 14.sp
        )
    }
}
