package com.velsavan.vision.desktop.video

import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.Canvas
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import javax.swing.JComponent
import kotlin.concurrent.withLock
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.VideoSurface
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Internal so other files in this package, such as the discovery strategy, log through it.
 */
internal val logger = KotlinLogging.logger {}

/**
 * VLCJ singleton manager for video playback.
 *
 * Features:
 * - Persistent player reuse
 * - Thread-safe state management
 * - Resource cleanup via [dispose]
 *
 * Usage:
 * ```kotlin
 * // Initialize once
 * VlcjManager.initialize().onSuccess {
 *     val player = VlcjManager.getOrCreatePlayer()
 *     // Use player...
 * }
 * ```
 */
object VlcjManager {

    /**
     * Evaluated once, when the object is first loaded.
     */
    val isMacOS: Boolean = System.getProperty("os.name").lowercase().contains("mac")

    /**
     * Non-null only between a successful initialize and dispose.
     */
    private var factory: MediaPlayerFactory? = null

    private val initialized = AtomicBoolean(false)
    private val initializing = AtomicBoolean(false)
    private val vlcAvailable = AtomicBoolean(false)
    private var vlcSource: String = "unknown"

    /**
     * The persistent player instance - reused across video playbacks.
     */
    private var persistentPlayer: EmbeddedMediaPlayer? = null

    /**
     * Lock for thread-safe player lifecycle management.
     */
    private val playerLock = ReentrantLock()

    val isInitialized: Boolean
        get() = initialized.get()

    /**
     * Whether VLC was found on the system.
     */
    val isVlcAvailable: Boolean
        get() = vlcAvailable.get()

    /**
     * Where VLC was discovered: "bundled", "system", or "unknown".
     */
    val vlcDiscoverySource: String
        get() = vlcSource

    /**
     * Initialize VLCJ.
     * Safe to call multiple times - will only initialize once.
     *
     * @return Result indicating success or failure
     */
    @Synchronized
    fun initialize(): Result<Unit> {
        if (initialized.get()) {
            logger.debug { "VLCJ already initialized" }
            return Result.success(Unit)
        }

        // Set for the whole attempt. Every failure path resets it so a later call can retry. After
        // success it stays set until dispose.
        if (initializing.getAndSet(true)) {
            logger.warn { "VLCJ initialization already in progress" }
            return Result.failure(IllegalStateException("Initialization in progress"))
        }

        return try {
            logger.info { "Discovering VLC native libraries..." }

            // Try bundled first, then system
            val bundledStrategy = BundledVlcDiscoveryStrategy()
            // This discovery runs only the bundled strategy. The no-argument NativeDiscovery below
            // uses the built-in vlcj search.
            val discovery = NativeDiscovery(bundledStrategy)

            var found = discovery.discover()
            if (found) {
                vlcSource = "bundled"
                logger.info { "Using bundled VLC" }
            } else {
                // Fall back to system-installed VLC
                val systemDiscovery = NativeDiscovery()
                found = systemDiscovery.discover()
                if (found) {
                    vlcSource = "system"
                    logger.info { "Using system-installed VLC" }
                }
            }

            // Failure here is not an exception: callers get a failed Result and isVlcAvailable
            // reads false.
            if (!found) {
                logger.warn { "VLC not found (bundled or system) - video playback will use JCEF fallback" }
                vlcAvailable.set(false)
                initializing.set(false)
                return Result.failure(IllegalStateException("VLC not installed"))
            }

            vlcAvailable.set(true)
            logger.info { "VLC found ($vlcSource), creating MediaPlayerFactory..." }

            // Configure VLC arguments
            val vlcArgs = arrayOf(
                "--no-video-title-show",     // Disable title overlay
                "--no-snapshot-preview",     // Disable snapshot preview
                "--quiet"                    // Reduce logging
            )

            // Create the factory
            factory = MediaPlayerFactory(*vlcArgs)

            // Marked initialized only after the factory exists, so getOrCreatePlayer never runs
            // against a null factory.
            initialized.set(true)
            logger.info { "VLCJ initialized successfully (source: $vlcSource)" }
            Result.success(Unit)
        } catch (e: Exception) {
            logger.error(e) { "Failed to initialize VLCJ" }
            initializing.set(false)
            Result.failure(e)
        }
    }

    /**
     * Get or create the persistent media player.
     *
     * @return The media player instance, or null if not initialized
     */
    fun getOrCreatePlayer(): EmbeddedMediaPlayer? {
        // Returns null instead of throwing when initialize has not succeeded.
        if (!initialized.get()) {
            logger.warn { "Cannot get player: VLCJ not initialized" }
            return null
        }

        return playerLock.withLock {
            // One player for the whole process: later calls return the same instance until dispose
            // clears it.
            persistentPlayer ?: run {
                logger.info { "Creating persistent VLCJ player" }
                factory?.mediaPlayers()?.newEmbeddedMediaPlayer()?.also {
                    persistentPlayer = it
                }
            }
        }
    }

    /**
     * Stop any currently playing video.
     * Safe to call even if nothing is playing.
     */
    fun stopPlayback() {
        playerLock.withLock {
            persistentPlayer?.let { player ->
                try {
                    // Stops only an active player. Errors are logged, not rethrown, so callers
                    // never fail here.
                    if (player.status().isPlaying) {
                        logger.debug { "Stopping playback on persistent player" }
                        player.controls().stop()
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Error stopping playback" }
                }
            }
        }
    }

    /**
     * Create a video surface for the given canvas.
     */
    fun createVideoSurface(canvas: Canvas): VideoSurface =
        factory!!.videoSurfaces().newVideoSurface(canvas)

    /**
     * Create a callback-based video surface that renders to a BufferedImage
     * via [imageHolder]. After updating the image, it repaints [component].
     */
    fun createCallbackVideoSurface(
        component: JComponent,
        imageHolder: CallbackImageHolder
    ): VideoSurface {
        val bufferFormatCallback = object : BufferFormatCallback {
            override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
                logger.debug { "Video buffer format: ${sourceWidth}x${sourceHeight}" }
                // The image is sized before the format is returned, so it exists before the first
                // frame arrives.
                imageHolder.setSize(sourceWidth, sourceHeight)
                // RV32 uses 4 bytes per pixel, one int each, matching the int raster of the image.
                return RV32BufferFormat(sourceWidth, sourceHeight)
            }

            override fun allocatedBuffers(buffers: Array<ByteBuffer>) {
                // Nothing to do when native buffers are allocated
            }
        }
        // Throws NullPointerException if called before initialize or after dispose.
        return factory!!.videoSurfaces().newVideoSurface(
            bufferFormatCallback,
            { _, nativeBuffers, _ ->
                imageHolder.updateImage(nativeBuffers[0])
                // repaint only queues a paint request, so calling it from the VLC callback thread
                // is allowed.
                component.repaint()
            },
            true // lockBuffers
        )
    }

    /**
     * Dispose of all VLCJ resources.
     */
    @Synchronized
    fun dispose() {
        // No-op when never initialized.
        if (!initialized.get()) return

        logger.info { "Disposing VLCJ" }
        try {
            // The player is released before the factory it was created from.
            playerLock.withLock {
                persistentPlayer?.let { player ->
                    try {
                        if (player.status().isPlaying) {
                            player.controls().stop()
                        }
                        player.release()
                    } catch (e: Exception) {
                        logger.error(e) { "Error releasing persistent player" }
                    }
                    // Cleared even if release threw, so the next getOrCreatePlayer builds a fresh
                    // player.
                    persistentPlayer = null
                }
            }

            factory?.release()
            factory = null
            // Reset so initialize can run again after dispose.
            initialized.set(false)
            initializing.set(false)
            vlcAvailable.set(false)
        } catch (e: Exception) {
            logger.error(e) { "Error disposing VLCJ" }
        }
    }
}
