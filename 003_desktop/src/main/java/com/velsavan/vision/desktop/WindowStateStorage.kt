package com.velsavan.vision.desktop

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.awt.GraphicsEnvironment
import java.io.File

/**
 * Manages persistence of window state (size, position, displayMode, onTop).
 * Saves to window.json inside the given home directory.
 */
internal class WindowStateStorage(private val homeDir: String) {
    /**
     * Unknown keys are ignored, and a missing alwaysOnTop or displayMode falls back to its
     * default.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val stateFile = File(homeDir, "window.json")

    /**
     * Loads saved window state.
     * Returns null if no state file exists.
     * Validates that the saved window position is within screen bounds.
     * If the window was off-screen, resets its position to (0, 0) and its size to the default.
     */
    fun load(): WindowStateData? {
        return try {
            if (!stateFile.exists()) return null
            val data = json.decodeFromString<WindowStateData>(stateFile.readText())
            
            // Validate window position is on-screen
            if (isOnScreen(data)) {
                logger.info { "Window state loaded: ${data.width}x${data.height} at (${data.x}, ${data.y}), displayMode=${data.displayMode}" }
                data
            } else {
                logger.info { "Saved window position (${data.x}, ${data.y}) is off-screen, using defaults" }
                // Reset to 1280x720 at (0, 0)
                data.copy(x = 0, y = 0, width = 1280, height = 720)
            }
        } catch (e: Exception) {
            logger.warn { "Failed to load window state - may be corrupted: ${e.message}" }
            // Delete the unreadable file and return null
            try { stateFile.delete() } catch (_: Exception) { }
            null
        }
    }

    /**
     * Saves current window state.
     */
    fun save(state: WindowStateData) {
        try {
            // The directory is created first so writing works on first run; failures are only
            // logged.
            File(homeDir).mkdirs()
            stateFile.writeText(json.encodeToString(state))
        } catch (e: Exception) {
            logger.warn { "Failed to save window state: ${e.message}" }
        }
    }

    /**
     * Checks if window position is within any available screen bounds.
     */
    private fun isOnScreen(state: WindowStateData): Boolean {
        return try {
            val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
            ge.screenDevices.any { screen ->
                val bounds = screen.defaultConfiguration.bounds
                val windowRight = state.x + state.width
                val windowBottom = state.y + state.height
                // Window is on-screen if it overlaps with any screen bounds
                val overlapX = state.x < bounds.x + bounds.width && windowRight > bounds.x
                val overlapY = state.y < bounds.y + bounds.height && windowBottom > bounds.y
                overlapX && overlapY
            }
        } catch (e: Exception) {
            logger.warn { "Failed to check screen bounds: ${e.message}" }
            // Failing open keeps the saved position when screens cannot be queried, for example in
            // a headless environment.
            true // Assume on-screen if we can't check
        }
    }
}
