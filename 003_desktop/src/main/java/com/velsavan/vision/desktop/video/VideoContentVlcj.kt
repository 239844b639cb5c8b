package com.velsavan.vision.desktop.video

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
import uk.co.caprica.vlcj.player.base.State
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import java.awt.BorderLayout
import java.awt.Canvas
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JPanel

/**
 * VLCJ-based video playback component using Compose SwingPanel.
 *
 * Uses a callback video surface on macOS and a Canvas-backed video surface
 * on other platforms.
 *
 * @param url The video stream URL
 * @param onEnded Callback when playback ends, with the duration in milliseconds
 * @param onError Callback if an error occurs
 * @param onPlayerReady Callback when player is ready, provides VideoPlayerControls (null when leaving composition)
 * @param playbackId ID of this playback session; a new value restarts playback
 * @param modifier Compose modifier
 */
@Composable
fun VideoContentVlcj(
    url: String,
    onEnded: (durationMs: Long) -> Unit,
    onError: () -> Unit,
    onPlayerReady: ((VideoPlayerControls?) -> Unit)? = null,
    playbackId: Long = 0,
    modifier: Modifier = Modifier
) {
    // Check if VLCJ is available
    if (!VlcjManager.isInitialized) {
        logger.error { "VLCJ not initialized!" }
        VlcErrorDisplay("VLCJ not initialized")
        LaunchedEffect(url, playbackId) { onError() }
        return
    }

    var state by remember { mutableStateOf<VlcState>(VlcState.Initializing) }
    // Remembered so the player is fetched once and the same instance is used by the effect, the
    // controls and the video surface.
    val player = remember {
        VlcjManager.getOrCreatePlayer()
    }

    if (player == null) {
        logger.error { "Failed to get VLCJ player" }
        VlcErrorDisplay("Failed to create player")
        LaunchedEffect(url, playbackId) { onError() }
        return
    }

    // Clean up player when composable leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            logger.info { "VideoContentVlcj leaving composition, stopping playback" }
            // Passing null lets holders drop controls that point at this player before playback is
            // stopped.
            onPlayerReady?.invoke(null)
            VlcjManager.stopPlayback()
        }
    }

    // Start playback when URL changes or playbackId changes (ensures fresh playback)
    LaunchedEffect(url, playbackId) {
        logger.info { "VLCJ: Starting playback of $url (playbackId=$playbackId)" }

        // Stop any current playback first and give VLC a short moment before playing
        VlcjManager.stopPlayback()
        delay(50)

        val started = player.media().play(url)
        if (!started) {
            logger.error { "VLCJ: Failed to start playback of $url" }
            state = VlcState.Error("Failed to start playback")
            onError()
            // State becomes Error and no controls are exposed for this attempt.
            return@LaunchedEffect
        }

        // Set only after play() reports success; this hides the loading indicator.
        state = VlcState.Playing
        logger.info { "VLCJ: Playback started" }

        // Expose player controls for external use (e.g., seeking for re-entrant playbacks)
        onPlayerReady?.invoke(VideoPlayerControls(
            getPosition = { player.status().time() },
            seek = { positionMs -> player.controls().setTime(positionMs) },
            pause = { player.controls().pause() },
            resume = { player.controls().play() }
        ))

        // Monitor playback completion via polling with automatic cancellation
        // AtomicBoolean ensures thread-safe single completion callback
        val endedFired = AtomicBoolean(false)
        // Starts at -1 so the first poll always counts as a change and sets the stall clock from a
        // real reading.
        var lastTimeMs = -1L
        var lastTimeChangedAtWallMs = System.currentTimeMillis()
        var playbackEverStarted = false
        var lastKnownDuration = 0L
        var maxTimeSeen = 0L  // Track the maximum time value we've seen (for near-end detection)

        // The loop also stops when url or playbackId changes or the composable leaves, because
        // LaunchedEffect cancels this coroutine. The delay then throws the cancellation.
        while (isActive) {
            delay(500)

            val time: Long
            val duration: Long
            val isPlaying: Boolean
            val isPaused: Boolean
            try {
                time = player.status().time()
                duration = player.status().length()
                isPlaying = player.status().isPlaying()
                isPaused = player.status().state() == State.PAUSED
            } catch (e: Exception) {
                logger.debug { "VLCJ: Error polling player status: ${e.message}" }
                // Leaves the loop without calling onEnded or onError, so a status failure ends
                // monitoring silently.
                break
            }

            // Track maximum duration we've seen (in case it becomes unavailable later)
            if (duration > 0) {
                lastKnownDuration = duration
            }

            // Track maximum time seen (for detecting near-end when stopping)
            if (time > maxTimeSeen) {
                maxTimeSeen = time
            }

            // Wait for the first position update before checking for an end
            if (time > 0 && !playbackEverStarted) {
                playbackEverStarted = true
                logger.debug { "VLCJ: First position update: time=${time}ms, duration=${duration}ms" }
            }

            // Until time first goes above 0, a player that is not yet playing (isPlaying false,
            // time 0) would look like an ended one, so every end and error check is skipped.
            if (!playbackEverStarted) continue

            // A pause (tray, identify) is neither an end nor an error: wait for the resume.
            if (isPaused) continue

            // Detect normal end: VLC stopped playing
            // This handles the case where VLC resets time to 0 when video finishes
            // Use lastKnownDuration if current duration is 0 (sometimes becomes unavailable after stop)
            val effectiveDuration = if (duration > 0) duration else lastKnownDuration

            // Check: time reset to 0 but we previously had progress (maxTimeSeen > 0)
            // AND we have a valid duration
            if (!isPlaying && maxTimeSeen > 0 && time <= 0 && effectiveDuration > 0) {
                // VLC reset time to 0 after playback - this is a normal end
                if (endedFired.compareAndSet(false, true)) {
                    logger.info { "VLCJ: Video ended (VLC reset time to 0, maxTime=${maxTimeSeen}ms, duration=${effectiveDuration}ms)" }
                    onEnded(effectiveDuration)
                }
                // Breaks even if the compare-and-set failed, so no other check runs after an end
                // was seen.
                break
            }

            // Counts as a normal end when playback stopped within 1 s of the end, where the
            // unexpected-stop check below leaves off. With a duration of 60000 ms, a stop at 59100
            // qualifies (59100 >= 59000).
            if (!isPlaying && effectiveDuration > 0 && time > 0 && time >= effectiveDuration - 1000) {
                // Normal end: playback stopped within 1s of the end
                if (endedFired.compareAndSet(false, true)) {
                    logger.info { "VLCJ: Video ended (time=${time}ms, duration=${effectiveDuration}ms)" }
                    onEnded(effectiveDuration)
                }
                break
            }

            // Detect unexpected stop (error case): not playing and more than 1s before the end
            if (!isPlaying && playbackEverStarted && effectiveDuration > 0 && time > 0 &&
                time < effectiveDuration - 1000 && endedFired.compareAndSet(false, true)
            ) {
                logger.warn { "VLCJ: Playback stopped unexpectedly (time=${time}ms, duration=${effectiveDuration}ms)" }
                onError()
                break
            }

            // Near-end stall detector: if the playback time has not changed for more than 2s
            // while still playing within 1s of the known duration, treat it as an end.
            if (time != lastTimeMs) {
                lastTimeMs = time
                lastTimeChangedAtWallMs = System.currentTimeMillis()
            } else if (effectiveDuration > 0 && time > 0 && isPlaying) {
                // Example: with a duration of 60000 ms and time stuck at 59400 ms, the gap is 600
                // ms, so it is near the end. At a 500 ms poll interval, about five unchanged polls
                // pass before the 2 s stall limit is exceeded.
                val nearEnd = (effectiveDuration - time) < 1_000L
                val stalledMs = System.currentTimeMillis() - lastTimeChangedAtWallMs
                val stalledForTooLong = stalledMs > 2_000L
                if (nearEnd && stalledForTooLong && endedFired.compareAndSet(false, true)) {
                    logger.warn { "VLCJ: Stall detected near end (time=${time}ms, duration=${effectiveDuration}ms) — forcing onEnded" }
                    onEnded(effectiveDuration)
                    break
                }
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Video rendering via SwingPanel
        SwingPanel(
            factory = {
                if (VlcjManager.isMacOS) {
                    logger.info { "Using callback rendering for macOS" }

                    // Create image holder to receive video frames from VLC callback
                    val imageHolder = CallbackImageHolder()

                    // Create a custom panel that paints the video image
                    val videoPanel = object : JPanel() {
                        init {
                            background = java.awt.Color.BLACK
                            // Double buffering keeps frequent frame repaints from flickering.
                            isDoubleBuffered = true
                        }

                        override fun paintComponent(g: java.awt.Graphics) {
                            super.paintComponent(g)
                            // Until the first frame arrives only the black background is painted.
                            val img = imageHolder.getImage()
                            if (img != null) {
                                val g2d = g as java.awt.Graphics2D
                                // Use bilinear scaling
                                g2d.setRenderingHint(
                                    java.awt.RenderingHints.KEY_INTERPOLATION,
                                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR
                                )
                                // Scale image to fill panel while maintaining aspect ratio
                                val panelRatio = width.toDouble() / height
                                val imgRatio = img.width.toDouble() / img.height
                                val drawWidth: Int
                                val drawHeight: Int
                                // Example: a 1920x1080 panel (ratio about 1.78) with a 4:3 image
                                // (about 1.33) gives drawHeight 1080 and drawWidth 1440. The image
                                // is centred at x = 240 with black bars on the sides.
                                if (panelRatio > imgRatio) {
                                    // Panel is wider - fit to height
                                    drawHeight = height
                                    // toInt() truncates, so the drawn size can be up to one pixel
                                    // short.
                                    drawWidth = (height * imgRatio).toInt()
                                } else {
                                    // Panel is taller - fit to width
                                    drawWidth = width
                                    drawHeight = (width / imgRatio).toInt()
                                }
                                val x = (width - drawWidth) / 2
                                val y = (height - drawHeight) / 2
                                g2d.drawImage(img, x, y, drawWidth, drawHeight, null)
                            }
                        }
                    }

                    // Set callback surface for macOS
                    val videoSurface = VlcjManager.createCallbackVideoSurface(videoPanel, imageHolder)
                    // The surface is attached inside the factory, which runs when the Swing
                    // component is created, not on every recomposition.
                    player.videoSurface().set(videoSurface)

                    videoPanel
                } else {
                    // The video is drawn into this AWT Canvas through the surface created below,
                    // not through the callback image holder.
                    val canvas = Canvas()
                    canvas.background = java.awt.Color.BLACK

                    // Use a Swing panel as container for the canvas
                    val panel = JPanel(BorderLayout())
                    panel.background = java.awt.Color.BLACK
                    panel.add(canvas, BorderLayout.CENTER)

                    // Set video surface using our implementation
                    val videoSurface = VlcjManager.createVideoSurface(canvas)
                    player.videoSurface().set(videoSurface)

                    panel
                }
            },
            modifier = Modifier.fillMaxSize(),
            background = Color.Black
        )

        // Show loading indicator while initializing
        if (state is VlcState.Initializing) {
            VlcLoadingIndicator()
        }

        // Show error message if failed
        val currentState = state
        // Copied to a local so the smart cast to Error works on the delegated state property.
        if (currentState is VlcState.Error) {
            VlcErrorDisplay(currentState.message)
        }
    }
}

/**
 * Loading indicator while VLC initializes.
 */
@Composable
private fun VlcLoadingIndicator() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(color = Color.White)
            Text(
                text = "Loading video...",
                modifier = Modifier.padding(top = 16.dp),
                color = Color(0xFF888888),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Error display for VLC failures.
 */
@Composable
private fun VlcErrorDisplay(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Video Error: $message",
            color = Color(0xFFFF6B6B),
            fontSize = 14.sp
        )
    }
}
