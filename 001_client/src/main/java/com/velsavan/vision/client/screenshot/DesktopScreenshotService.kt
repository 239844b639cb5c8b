package com.velsavan.vision.client.screenshot

import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.Container
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skiko.SkiaLayer
import org.jetbrains.skiko.toBufferedImage

private val logger = KotlinLogging.logger {}

/**
 * Desktop screenshot service that captures the application window.
 * Uses SkiaLayer screenshot as primary method (captures only the app's content),
 * with platform-specific fallbacks (xdotool/import on Linux, Robot on other platforms).
 *
 * @param windowProvider Provider for the application window to capture.
 */
class DesktopScreenshotService(
    private val windowProvider: (() -> Window?)? = null
) : ScreenshotService {

    private val isLinux = System.getProperty("os.name").lowercase().contains("linux")

    /**
     * This is lazy so the environment is read only when the Linux fallback reaches the Wayland
     * step. Either variable alone marks the session as Wayland.
     */
    private val isWayland by lazy {
        System.getenv("XDG_SESSION_TYPE") == "wayland" ||
            !System.getenv("WAYLAND_DISPLAY").isNullOrEmpty()
    }

    companion object {
        /** Minimum usable screenshot dimension (width or height must be at least this many pixels). */
        private const val MIN_SCREENSHOT_SIZE = 100
    }

    /**
     * Captures a screenshot of the application window and uploads it to the given URL.
     *
     * @param uploadUrl URL the screenshot is uploaded to with a PUT request
     * @return true if screenshot was captured and uploaded successfully, false otherwise
     */
    override suspend fun captureAndUpload(uploadUrl: String): Boolean = withContext(Dispatchers.IO) {
        // Any exception from capture, encoding or upload is logged and reported as false, so
        // callers only see the Boolean.
        try {
            // Take screenshot
            val screenshot = captureScreenshot() ?: run {
                logger.error { "Failed to capture screenshot" }
                return@withContext false
            }

            logger.info { "Captured screenshot: ${screenshot.width}x${screenshot.height}" }

            upload(screenshot, uploadUrl)
        } catch (e: Exception) {
            logger.error(e) { "Error capturing/uploading screenshot" }
            false
        }
    }

    /** Encodes the screenshot as JPEG and PUTs it to [uploadUrl]; true on a 2xx answer. */
    internal fun upload(screenshot: BufferedImage, uploadUrl: String): Boolean {
        // Convert to RGB if needed (JPEG doesn't support ARGB)
        val rgbImage = toRgbImage(screenshot)

        // Encode to JPEG
        val outputStream = ByteArrayOutputStream()
        ImageIO.write(rgbImage, "jpg", outputStream)
        val imageBytes = outputStream.toByteArray()

        logger.info { "Encoded screenshot: ${imageBytes.size} bytes" }

        // Upload via PUT request
        val connection = URL(uploadUrl).openConnection() as HttpURLConnection
        connection.apply {
            requestMethod = "PUT"
            doOutput = true
            setRequestProperty("Content-Type", "image/jpeg")
            setRequestProperty("Content-Length", imageBytes.size.toString())
        }

        // Writing the body before reading responseCode matters, because reading responseCode
        // completes the request.
        connection.outputStream.use { it.write(imageBytes) }

        val responseCode = connection.responseCode
        connection.disconnect()
        // Any 2xx status counts as success. Other statuses return false without reading the
        // error body.
        return if (responseCode in 200..299) {
            logger.info { "Screenshot uploaded successfully (HTTP $responseCode)" }
            true
        } else {
            logger.error { "Failed to upload screenshot: HTTP $responseCode" }
            false
        }
    }

    /**
     * Captures the application window content.
     * Uses SkiaLayer screenshot as primary method (captures only the app's Compose UI),
     * with platform-specific fallbacks (xdotool/import on Linux, Robot on other platforms).
     */
    private fun captureScreenshot(): BufferedImage? {
        // Get the window reference from provider
        val window = windowProvider?.invoke() ?: run {
            // When no windowProvider is given, every capture fails here and captureAndUpload
            // returns false.
            logger.error { "No window available for screenshot" }
            return null
        }

        // Primary: Capture from SkiaLayer (captures just the app's content)
        val skiaImage = captureViaSkiaLayer(window)
        // A SkiaLayer capture that samples as all black is treated as a failure, the same as a
        // null capture.
        if (skiaImage != null && !isBlankImage(skiaImage)) {
            return skiaImage
        }

        if (skiaImage != null) {
            logger.info { "SkiaLayer capture was blank, falling back to platform-native window capture" }
        }

        // Platform-specific fallbacks
        if (!isLinux) {
            // Off Linux the fallback is Robot, which reads screen pixels. The window must
            // therefore be on top first. On Linux, findAndActivateWindow does the raising instead.
            bringToFront(window)
        }
        return captureViaPlatform(window)
    }

    /** Captures the Compose UI content via SkiaLayer's built-in screenshot API. */
    private fun captureViaSkiaLayer(window: Window): BufferedImage? {
        val skiaLayer = findSkiaLayer(window) ?: run {
            logger.warn { "Could not find SkiaLayer in window hierarchy" }
            return null
        }

        return try {
            val bitmap = skiaLayer.screenshot()
            if (bitmap == null) {
                logger.warn { "SkiaLayer.screenshot() returned null" }
                return null
            }

            val image = bitmap.toBufferedImage()
            logger.info { "Captured window content via SkiaLayer: ${image.width}x${image.height}" }
            image
        } catch (e: Exception) {
            logger.warn(e) { "Failed to capture screenshot from SkiaLayer" }
            null
        }
    }

    /** Recursively searches for a SkiaLayer in the container hierarchy. */
    private fun findSkiaLayer(container: Container): SkiaLayer? {
        // The search is depth-first in component order, and the first SkiaLayer found is used.
        for (component in container.components) {
            when (component) {
                is SkiaLayer -> return component
                is Container -> {
                    val found = findSkiaLayer(component)
                    if (found != null) return found
                }
                else -> {}
            }
        }
        return null
    }

    /** Returns true if every sampled pixel of the image is black. */
    private fun isBlankImage(image: BufferedImage): Boolean {
        // Sample a grid of pixels across the image
        val sampleStepX = maxOf(image.width / 10, 1)
        val sampleStepY = maxOf(image.height / 10, 1)

        var allBlack = true
        for (x in 0 until image.width step sampleStepX) {
            for (y in 0 until image.height step sampleStepY) {
                // Masking off alpha means a fully transparent pixel with zero colour also counts
                // as black.
                val rgb = image.getRGB(x, y) and 0x00FFFFFF
                if (rgb != 0) {
                    allBlack = false
                    break
                }
            }
            if (!allBlack) break
        }
        return allBlack
    }

    /** Dispatches to platform-specific window capture for fallback. */
    private fun captureViaPlatform(window: Window): BufferedImage? = if (isLinux) {
        captureWindowLinux(window)
    } else {
        captureWindowRobot(window)
    }

    /**
     * Captures a window on Linux.
     * Tries import -window for each of the app's window IDs (rejecting blank/tiny captures),
     * then Robot, then import root-crop, and on Wayland a full-screen capture cropped to the window.
     */
    private fun captureWindowLinux(window: Window): BufferedImage? {
        // Find our app's window IDs and try import -window for each (rejects blank/tiny)
        val windowIds = findAndActivateWindow()
        if (windowIds != null) {
            var bestImage: BufferedImage? = null
            var bestArea = 0
            // xdotool can report several windows for one PID. The largest non-blank capture wins,
            // and on equal areas the first one found is kept.
            for (wid in windowIds) {
                val image = captureWindowWithImport(wid) ?: continue
                if (isBlankImage(image)) continue
                val area = image.width * image.height
                if (area > bestArea) {
                    bestImage = image
                    bestArea = area
                }
            }
            val found = bestImage
            if (found != null) {
                // Reject captures smaller than MIN_SCREENSHOT_SIZE in either dimension
                if (found.width >= MIN_SCREENSHOT_SIZE && found.height >= MIN_SCREENSHOT_SIZE) {
                    return found
                }
                logger.info {
                    "Best import -window capture was too small: ${found.width}x${found.height}, minimum is ${MIN_SCREENSHOT_SIZE}x$MIN_SCREENSHOT_SIZE"
                }
            }
            logger.info { "import -window failed for all window IDs (likely XWayland), trying Robot" }
        }

        // Try Robot
        val robotResult = captureWindowRobot(window)
        // Robot returns null only when it throws; its image is not checked for blankness. So the
        // root-crop and Wayland paths run only after a Robot exception.
        if (robotResult != null) return robotResult

        // Fall back to import root-crop
        try {
            val bounds = window.bounds
            // locationOnScreen throws when the window is not showing. That is caught below, and
            // the method moves on to the Wayland step.
            val location = window.locationOnScreen
            logger.info { "Falling back to import root-crop: ${bounds.width}x${bounds.height} at (${location.x}, ${location.y})" }
            val cropResult = captureRegionWithImport(bounds.width, bounds.height, location.x, location.y)
            if (cropResult != null) return cropResult
        } catch (e: Exception) {
            logger.warn(e) { "Failed to capture window with import root-crop" }
        }

        // Last resort: full-screen capture cropped to the window (Wayland only)
        if (isWayland) {
            logger.info { "Trying Wayland full-screen capture + crop" }
            val fullScreen = captureFullScreenWayland()
            // cropToWindow can itself return null, which then becomes the method's result.
            if (fullScreen != null) return cropToWindow(fullScreen, window)
        }

        return null
    }

    /**
     * Finds the application's windows using xdotool, activates the first one and returns their window IDs.
     * Returns null if no window is found or the search fails.
     */
    private fun findAndActivateWindow(): List<String>? {
        if (!isToolAvailable("xdotool")) return null

        return try {
            val pid = ProcessHandle.current().pid()
            val searchProcess = ProcessBuilder("xdotool", "search", "--pid", pid.toString())
                .redirectErrorStream(true)
                .start()

            // A hung xdotool is killed after 10 seconds, and the search counts as finding nothing.
            if (!searchProcess.waitFor(10, TimeUnit.SECONDS)) {
                searchProcess.destroyForcibly()
                logger.warn { "xdotool search timed out" }
                return null
            }

            val lines = searchProcess.inputStream.bufferedReader().readLines()
            val windowIds = lines.filter { it.isNotBlank() }

            if (windowIds.isEmpty()) {
                logger.warn { "xdotool found no windows for PID $pid" }
                return null
            }

            logger.info { "xdotool found ${windowIds.size} window(s) for PID $pid: $windowIds" }

            // Activate the first window
            val windowId = windowIds.first()
            // The activation result is not checked. The window IDs are returned, and the pause
            // below runs, even if no method activated the window.
            activateWindow(pid, windowId)

            // This gives the window manager time to raise the window or switch workspace before
            // import grabs it.
            Thread.sleep(500)
            windowIds
        } catch (e: Exception) {
            logger.warn(e) { "Failed to find/activate window via xdotool" }
            null
        }
    }

    /**
     * Tries to activate a window using, in order: wmctrl, swaymsg, xdotool windowactivate.
     */
    private fun activateWindow(pid: Long, windowId: String) {
        // 1. wmctrl (switches workspaces)
        if (activateViaWmctrl(pid)) return

        // 2. Try swaymsg focus by PID
        if (runCommand(listOf("swaymsg", "[pid=$pid] focus"), "swaymsg")) return

        // 3. Try xdotool windowactivate
        if (runCommand(listOf("xdotool", "windowactivate", windowId), "xdotool")) return

        logger.warn { "Could not activate window via any method" }
    }

    /** Finds this process's window in the wmctrl window list and activates it. */
    private fun activateViaWmctrl(pid: Long): Boolean {
        if (!isToolAvailable("wmctrl")) return false
        return try {
            val listProcess = ProcessBuilder("wmctrl", "-l", "-p")
                .redirectErrorStream(true)
                .start()
            if (!listProcess.waitFor(3, TimeUnit.SECONDS)) {
                listProcess.destroyForcibly()
                return false
            }
            if (listProcess.exitValue() != 0) return false

            val lines = listProcess.inputStream.bufferedReader().readLines()
            // Third column of `wmctrl -l -p` is the owning PID
            val matchingLine = lines.firstOrNull { line ->
                val parts = line.trim().split("\\s+".toRegex())
                parts.size >= 3 && parts[2] == pid.toString()
            }
            if (matchingLine == null) {
                logger.warn { "wmctrl: no window found for PID $pid" }
                return false
            }
            // The first column of wmctrl -l -p is the window ID. The -i flag below makes wmctrl
            // treat it as a numeric ID rather than a title.
            val wmctrlId = matchingLine.trim().split("\\s+".toRegex()).first()
            logger.info { "wmctrl found window $wmctrlId for PID $pid" }

            val activateProcess = ProcessBuilder("wmctrl", "-i", "-a", wmctrlId)
                .redirectErrorStream(true)
                .start()
            if (!activateProcess.waitFor(3, TimeUnit.SECONDS)) {
                activateProcess.destroyForcibly()
                logger.warn { "wmctrl activate timed out" }
                return false
            }
            if (activateProcess.exitValue() == 0) {
                logger.info { "Activated window $wmctrlId via wmctrl (workspace switch)" }
                true
            } else {
                val output = activateProcess.inputStream.bufferedReader().readText().trim()
                logger.warn { "wmctrl activate failed (exit ${activateProcess.exitValue()}): $output" }
                false
            }
        } catch (e: Exception) {
            logger.warn(e) { "wmctrl failed" }
            false
        }
    }

    /**
     * Runs a simple command and returns true if it exited with code 0.
     * Returns false if the tool is not available or the command fails.
     */
    private fun runCommand(command: List<String>, label: String): Boolean {
        // Availability is checked for the executable only, the first element of the command.
        if (!isToolAvailable(command.first())) return false
        return try {
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                logger.warn { "$label timed out" }
                return false
            }
            if (process.exitValue() == 0) {
                logger.info { "Activated window via $label" }
                true
            } else {
                val output = process.inputStream.bufferedReader().readText().trim()
                logger.warn { "$label failed (exit ${process.exitValue()}): $output" }
                false
            }
        } catch (e: Exception) {
            logger.warn(e) { "$label failed" }
            false
        }
    }

    /**
     * Captures a specific window using import -window.
     */
    private fun captureWindowWithImport(windowId: String): BufferedImage? {
        // The temp file is created before the try so the finally block deletes it on every exit
        // path, including timeouts and failures.
        val tempFile = File.createTempFile("zen-screenshot-", ".png")
        return try {
            val command = listOf("import", "-window", windowId, tempFile.absolutePath)
            logger.info { "Running: ${command.joinToString(" ")}" }
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                logger.warn { "import -window $windowId timed out" }
                return null
            }
            if (process.exitValue() != 0) {
                val output = process.inputStream.bufferedReader().readText()
                logger.warn { "import -window $windowId failed: $output" }
                return null
            }
            // A missing or zero-length file is treated as failure rather than handed to ImageIO.
            if (!tempFile.exists() || tempFile.length() == 0L) return null
            // ImageIO.read returns null for an unreadable format. The log's width access then
            // throws, and the catch turns that into null.
            ImageIO.read(tempFile).also {
                logger.info { "Captured window $windowId: ${it.width}x${it.height}" }
            }
        } catch (e: Exception) {
            logger.warn(e) { "Error capturing window $windowId" }
            null
        } finally {
            tempFile.delete()
        }
    }

    private fun bringToFront(window: Window) {
        try {
            // invokeAndWait blocks until the EDT has run the block. This runs under
            // Dispatchers.IO, never on the EDT, where invokeAndWait would throw.
            SwingUtilities.invokeAndWait {
                window.toFront()
                window.requestFocus()
            }
            // This gives the window time to repaint on top before Robot reads the screen.
            Thread.sleep(200)
            logger.info { "Brought window to front via AWT toFront()" }
        } catch (e: Exception) {
            logger.warn(e) { "Failed to bring window to front" }
        }
    }

    /**
     * Captures the full screen on Wayland using available CLI tools.
     * Tries gnome-screenshot, then spectacle (KDE), then grim (wlroots).
     */
    private fun captureFullScreenWayland(): BufferedImage? {
        // Try gnome-screenshot first
        val gnomeResult = captureWithCommand(
            listOf("gnome-screenshot", "-f"),
            "gnome-screenshot",
        )
        if (gnomeResult != null) return gnomeResult

        // Try spectacle (KDE screenshot tool)
        val spectacleResult = captureWithCommand(
            listOf("spectacle", "-b", "-n", "-o"),
            "spectacle",
        )
        if (spectacleResult != null) return spectacleResult

        // Try grim (wlroots-based compositors)
        val grimResult = captureWithCommand(
            listOf("grim"),
            "grim",
        )
        if (grimResult != null) return grimResult

        logger.error { "No Wayland screenshot tool found. Install gnome-screenshot, spectacle, or grim." }
        return null
    }

    /**
     * Captures a window using java.awt.Robot.
     */
    private fun captureWindowRobot(window: Window): BufferedImage? = try {
        // Robot is bound to the screen device showing the window. Bounds are in screen coordinates
        // from locationOnScreen.
        val robot = Robot(window.graphicsConfiguration.device)
        val location = window.locationOnScreen
        val bounds = Rectangle(
            location.x,
            location.y,
            window.width,
            window.height,
        )
        val image = robot.createScreenCapture(bounds)
        logger.info { "Captured window using Robot: ${window.width}x${window.height} at (${location.x}, ${location.y})" }
        image
    } catch (e: Exception) {
        logger.error(e) { "Failed to capture window with Robot" }
        null
    }

    /**
     * Runs a command to take a screenshot and reads the resulting file.
     * Returns the captured image, or null if the tool isn't available or the command fails.
     *
     * @param commandPrefix The command arguments (e.g. ["gnome-screenshot", "-f"])
     * @param toolName Human-readable tool name for log messages
     */
    private fun captureWithCommand(
        commandPrefix: List<String>,
        toolName: String,
    ): BufferedImage? {
        // Check if tool is available
        if (!isToolAvailable(commandPrefix.first())) {
            logger.debug { "$toolName not found, trying next tool" }
            return null
        }

        val tempFile = File.createTempFile("zen-screenshot-", ".png")
        return try {
            // The output path is always the last argument. It follows -f for gnome-screenshot and
            // -o for spectacle, and it stands alone for grim.
            val command = commandPrefix + tempFile.absolutePath
            logger.info { "Running: ${command.joinToString(" ")}" }

            val process = ProcessBuilder(command).redirectErrorStream(true).start()

            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                logger.warn { "$toolName command timed out" }
                return null
            }

            val exitCode = process.exitValue()
            if (exitCode != 0) {
                val output = process.inputStream.bufferedReader().readText()
                logger.warn { "$toolName failed with exit code $exitCode: $output" }
                return null
            }

            if (!tempFile.exists() || tempFile.length() == 0L) {
                logger.warn { "$toolName: Screenshot file was not created or is empty" }
                return null
            }

            // If ImageIO.read returns null here, the width access throws and the catch returns
            // null.
            val image = ImageIO.read(tempFile)
            logger.info { "Captured screenshot using $toolName: ${image.width}x${image.height}" }
            image
        } catch (e: Exception) {
            logger.warn(e) { "Error running $toolName" }
            null
        } finally {
            tempFile.delete()
        }
    }

    /** Captures a region of the screen using import (ImageMagick) directly. */
    private fun captureRegionWithImport(width: Int, height: Int, x: Int, y: Int): BufferedImage? {
        val tempFile = File.createTempFile("zen-screenshot-", ".png")
        try {
            // This is an ImageMagick geometry string. Example: an 800x600 window at (100, 50)
            // gives "800x600+100+50".
            val geometry = "${width}x$height+$x+$y"
            val command = listOf("import", "-window", "root", "-crop", geometry, tempFile.absolutePath)
            logger.info { "Running: ${command.joinToString(" ")}" }

            val process = ProcessBuilder(command).redirectErrorStream(true).start()

            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                logger.error { "import command timed out" }
                return null
            }

            val exitCode = process.exitValue()
            if (exitCode != 0) {
                val output = process.inputStream.bufferedReader().readText()
                logger.error { "import command failed with exit code $exitCode: $output" }
                return null
            }

            if (!tempFile.exists() || tempFile.length() == 0L) {
                logger.error { "Screenshot file was not created or is empty" }
                return null
            }

            // This method has no catch, so an exception here propagates to the root-crop try in
            // captureWindowLinux.
            val image = ImageIO.read(tempFile)
            logger.info { "Captured screenshot using import: ${image.width}x${image.height}" }
            return image
        } finally {
            tempFile.delete()
        }
    }

    /** Checks via `which` whether a command-line tool is on the PATH. */
    private fun isToolAvailable(toolName: String): Boolean = try {
        val process = ProcessBuilder("which", toolName).redirectErrorStream(true).start()
        // The result of waitFor is ignored. If which is still running after 2 seconds, exitValue
        // throws IllegalThreadStateException and the catch reports the tool as unavailable.
        process.waitFor(2, TimeUnit.SECONDS)
        process.exitValue() == 0
    } catch (e: Exception) {
        false
    }

    /** Crops a screenshot of the full screen to match the application window's bounds. */
    private fun cropToWindow(fullScreenshot: BufferedImage, window: Window): BufferedImage? {
        return try {
            val location = window.locationOnScreen

            // Clamp coordinates to image bounds
            val x = location.x.coerceIn(0, fullScreenshot.width - 1)
            val y = location.y.coerceIn(0, fullScreenshot.height - 1)
            val width = window.width.coerceIn(1, fullScreenshot.width - x)
            val height = window.height.coerceIn(1, fullScreenshot.height - y)

            logger.info { "Cropping to window bounds: ${width}x${height} at ($x, $y)" }

            val cropped = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g2d = cropped.createGraphics()
            // The source and destination rectangles are the same size, so this copies pixels
            // without scaling.
            g2d.drawImage(fullScreenshot, 0, 0, width, height, x, y, x + width, y + height, null)
            g2d.dispose()
            cropped
        } catch (e: Exception) {
            logger.error(e) { "Failed to crop image to window bounds" }
            null
        }
    }

    /** Converts an image to RGB color space (no alpha). Required for JPEG encoding. */
    private fun toRgbImage(image: BufferedImage): BufferedImage {
        // An image that is already INT_RGB is returned as-is. Any other type is drawn onto a new
        // RGB image whose pixels start black, so transparent areas come out black.
        if (image.type == BufferedImage.TYPE_INT_RGB) return image
        val rgbImage = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_RGB)
        val g2d = rgbImage.createGraphics()
        g2d.drawImage(image, 0, 0, null)
        g2d.dispose()
        return rgbImage
    }
}
