package com.velsavan.vision.desktop.browser

import com.velsavan.vision.desktop.AppPaths
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.friwi.jcefmaven.CefAppBuilder
import me.friwi.jcefmaven.MavenCefAppHandlerAdapter
import org.cef.CefApp
import org.cef.CefClient
import org.cef.browser.CefBrowser
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

private val logger = KotlinLogging.logger {}

/**
 * Singleton manager for JCEF (Java Chromium Embedded Framework).
 * Handles initialization, client creation, and cleanup.
 */
object JcefManager {
    private var cefApp: CefApp? = null
    private var sharedClient: CefClient? = null
    private val initialized = AtomicBoolean(false)
    private val initializing = AtomicBoolean(false)
    private var retryJob: Job? = null

    val isInitialized: Boolean
        get() = initialized.get()

    /**
     * Null until initialize() succeeds and again after dispose().
     */
    val client: CefClient?
        get() = sharedClient

    /**
     * Initialize JCEF and create the shared client.
     */
    @Synchronized
    fun initialize(installDir: File = AppPaths.jcef): Result<Unit> {
        if (initialized.get()) {
            logger.debug { "JCEF already initialized" }
            return Result.success(Unit)
        }

        // Clearing this flag on failure lets a later call, including a retry, try again. Because
        // the method is synchronized, concurrent callers wait their turn rather than racing.
        if (initializing.getAndSet(true)) {
            logger.warn { "JCEF initialization already in progress" }
            return Result.failure(IllegalStateException("Initialization in progress"))
        }

        return try {
            logger.info { "Initializing JCEF, install dir: $installDir" }

            val isMac = System.getProperty("os.name").lowercase().contains("mac")
            val builder = CefAppBuilder()

            builder.setInstallDir(installDir)

            builder.setAppHandler(object : MavenCefAppHandlerAdapter() {})

            // On macOS, use native (windowed) rendering instead of OSR
            builder.cefSettings.windowless_rendering_enabled = !isMac

            // CEF settings - disable user gesture requirement for autoplay
            builder.addJcefArgs("--autoplay-policy=no-user-gesture-required")

            // These GPU and sandbox switches apply only where windowless rendering is on, so
            // native macOS windows keep the defaults.
            if (!isMac) {
                builder.addJcefArgs("--disable-gpu")
                builder.addJcefArgs("--disable-gpu-sandbox")
                builder.addJcefArgs("--no-sandbox")
                builder.addJcefArgs("--disable-software-rasterizer")
            }

            cefApp = builder.build()
            logger.info { "CefApp built, creating shared client..." }
            sharedClient = cefApp?.createClient()
            logger.info { "Shared client created: $sharedClient" }

            // Set only after the shared client exists, so createClient() and isInitialized never
            // report ready while client is still null.
            initialized.set(true)
            logger.info { "JCEF initialized successfully" }
            Result.success(Unit)
        } catch (e: Exception) {
            logger.error(e) { "Failed to initialize JCEF" }
            // Reset so the next initialize() call is not rejected as "in progress".
            initializing.set(false)
            Result.failure(e)
        }
    }

    /**
     * Create a new client
     */
    fun createClient(): CefClient? {
        if (!initialized.get()) {
            logger.warn { "Cannot create client: JCEF not initialized" }
            return null
        }
        // Separate from the shared client. The caller owns it and must dispose it.
        return cefApp?.createClient()
    }

    /**
     * Create a browser; uses windowless (OSR) mode except on macOS,
     * unless explicitly overridden.
     */
    fun createBrowser(
        client: CefClient,
        url: String,
        useOSR: Boolean? = null  // null = auto-detect based on OS
    ): CefBrowser {
        val isMac = System.getProperty("os.name").lowercase().contains("mac")
        // Default to windowed mode on macOS unless explicitly overridden
        val actualUseOSR = useOSR ?: !isMac
        // The second argument selects offscreen rendering and must match
        // windowless_rendering_enabled chosen in initialize().
        return client.createBrowser(url, actualUseOSR, false)
    }

    /**
     * Start periodic retry for JCEF initialization.
     * On Linux no retry is done, since JCEF must initialize before GTK.
     *
     * @param installDir The JCEF installation directory
     * @param maxRetries Number of retry attempts
     * @param delayMs Delay between retries in milliseconds
     */
    fun startRetry(
        installDir: File = AppPaths.jcef,
        maxRetries: Int = 10,
        delayMs: Long = 30_000L
    ) {
        // On Linux, don't retry - JCEF must initialize before GTK
        if (System.getProperty("os.name").lowercase().contains("linux")) {
            logger.info { "JCEF retry skipped on Linux (must initialize before GTK)" }
            return
        }

        // No retry job is started when already initialized.
        if (initialized.get()) return

        // Runs on its own scope and is stopped only by dispose().
        retryJob = CoroutineScope(Dispatchers.IO).launch {
            repeat(maxRetries) { attempt ->
                delay(delayMs)
                if (initialized.get()) {
                    logger.info { "JCEF retry cancelled - already initialized" }
                    return@launch
                }

                logger.info { "JCEF retry attempt ${attempt + 1}/$maxRetries" }
                // Serialized with other initialize() and dispose() calls through the object's
                // monitor.
                val result = initialize(installDir)
                if (result.isSuccess) {
                    logger.info { "JCEF initialized successfully on retry attempt ${attempt + 1}" }
                    return@launch
                }
                logger.warn { "JCEF retry attempt ${attempt + 1} failed: ${result.exceptionOrNull()?.message}" }
            }
            logger.error { "JCEF failed to initialize after $maxRetries retries" }
        }
    }

    /**
     * Dispose JCEF and cancel any pending retry.
     */
    @Synchronized
    fun dispose() {
        // Cancelled first so a pending attempt cannot rebuild JCEF after teardown.
        retryJob?.cancel()
        retryJob = null

        if (!initialized.get()) return

        logger.info { "Disposing JCEF" }
        try {
            // The client is released before the CefApp that created it.
            sharedClient?.dispose()
            sharedClient = null
            cefApp?.dispose()
            cefApp = null
            initialized.set(false)
            initializing.set(false)
        } catch (e: Exception) {
            logger.error(e) { "Error disposing JCEF" }
        }
    }
}
