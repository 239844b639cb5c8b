package com.velsavan.vision.desktop

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.TimeUnit

internal val tilingLogger = KotlinLogging.logger {}

/**
 * Support for the i3 tiling window manager.
 */
object TilingWmSupport {
    /**
     * Evaluated once, on first use. A missing i3-msg binary throws and counts as not i3.
     */
    private val isI3: Boolean by lazy {
        try {
            val process =
                ProcessBuilder("i3-msg", "-t", "get_version")
                    .redirectErrorStream(true)
                    .start()
            val finished = process.waitFor(2, TimeUnit.SECONDS)
            // exitValue is read only when the process finished. On a running process it would
            // throw.
            val result = finished && process.exitValue() == 0
            if (result) {
                tilingLogger.info { "Detected i3 window manager (Regolith/i3)" }
            }
            result
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Make the window floating in i3 and apply the saved size and position.
     * Does nothing when i3 is not detected.
     *
     * @param windowTitle The window title to identify the window
     * @param state The saved window state with dimensions and position
     */
    fun applyFloatingWindowState(
        windowTitle: String,
        state: WindowStateData,
    ) {
        if (!isI3) return

        try {
            // Escape quotes so the title cannot end the criteria string early
            val escapedTitle = windowTitle.replace("\"", "\\\"")
            // For title "Zen" and state 800x600 at (100, 50), the command is: [title="Zen"]
            // floating enable, resize set 800 px 600 px, move position 100 px 50 px
            val criteria = """[title="$escapedTitle"]"""
            val cmd =
                "$criteria floating enable, " +
                    "resize set ${state.width} px ${state.height} px, " +
                    "move position ${state.x} px ${state.y} px"

            tilingLogger.info { "Applying i3 floating state: ${state.width}x${state.height} at (${state.x}, ${state.y})" }

            val process =
                ProcessBuilder("i3-msg", cmd)
                    .redirectErrorStream(true)
                    .start()

            // Output is drained before waiting, so i3-msg cannot block on a full pipe.
            val output = process.inputStream.bufferedReader().readText().trim()
            process.waitFor(2, TimeUnit.SECONDS)
            // If i3-msg is still running, exitValue throws and the catch below logs it.
            if (process.exitValue() != 0) {
                tilingLogger.warn { "i3-msg failed: $output" }
            }
        } catch (e: Exception) {
            tilingLogger.warn { "Failed to apply i3 window state: ${e.message}" }
        }
    }
}
