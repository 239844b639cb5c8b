/*
 * Persists one playlist and one playback position as JSON files in a single storage directory,
 * each written whole by its save method and read back by its load method. The playlist is wrapped
 * with a save timestamp before encoding, while the position is encoded as is. The save, load and
 * clear methods catch exceptions and only print them, so callers never see a failure. Loads return
 * null instead, and a file that fails to decode is deleted so the next load finds nothing.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaybackPosition
import com.velsavan.vision.core.model.Playlist
import java.io.File
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Handles persistence of playlists to disk and restart position (seek time).
 */
class PlaylistStorage(private val storageDir: String = System.getProperty("user.home") + "/.zen-vision") {
    /**
     * Unknown keys are skipped, so a file holding extra fields still decodes instead of failing
     * and being deleted by load.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val playlistFile = File(storageDir, "playlist.json")
    private val positionFile = File(storageDir, "playback-position.json")

    /**
     * Save playlist to disk
     */
    fun save(playlist: Playlist) {
        try {
            // The directory is created on each save because writeText fails when the parent is
            // missing; when the directory already exists, mkdirs returns false and that result is
            // ignored.
            File(storageDir).mkdirs()
            val saved = SavedPlaylist(
                savedAt = System.currentTimeMillis(),
                playlist = playlist
            )
            playlistFile.writeText(json.encodeToString(saved))
            println("Playlist saved: ${playlist.id} with ${playlist.blocks.size} blocks")
        } catch (e: Exception) {
            println("Failed to save playlist: ${e.message}")
        }
    }

    /**
     * Load playlist from disk if it exists
     */
    fun load(): Playlist? {
        return try {
            if (playlistFile.exists()) {
                // The savedAt timestamp is decoded but not used here; only the wrapped playlist is
                // returned.
                val saved = json.decodeFromString<SavedPlaylist>(playlistFile.readText())
                println("Playlist loaded: ${saved.playlist.id} with ${saved.playlist.blocks.size} blocks")
                saved.playlist
            } else null
        } catch (e: Exception) {
            println("Failed to load playlist - may be corrupted: ${e.message}")
            try { playlistFile.delete() } catch (ex: Exception) {}
            null
        }
    }

    /**
     * Clear saved playlist
     */
    fun clear() {
        try {
            if (playlistFile.exists()) {
                playlistFile.delete()
                println("Playlist cleared")
            }
        } catch (e: Exception) {
            println("Failed to clear playlist: ${e.message}")
        }
    }

    /**
     * Check if a saved playlist exists
     */
    fun hasSavedPlaylist(): Boolean = playlistFile.exists() && playlistFile.length() > 0

    // ========== Playback Position ==========

    /**
     * Save current video playback position to disk.
     */
    fun savePosition(position: PlaybackPosition) {
        try {
            File(storageDir).mkdirs()
            positionFile.writeText(json.encodeToString(position))
        } catch (e: Exception) {
            println("Failed to save playback position: ${e.message}")
        }
    }

    /**
     * Load saved playback position from disk.
     * Returns null if no position file exists.
     */
    fun loadPosition(): PlaybackPosition? {
        return try {
            if (positionFile.exists()) {
                // Decodes the position directly, with no timestamp wrapper, matching how
                // savePosition encodes it.
                json.decodeFromString<PlaybackPosition>(positionFile.readText())
            } else null
        } catch (e: Exception) {
            println("Failed to load playback position: ${e.message}")
            try { positionFile.delete() } catch (ex: Exception) {}
            null
        }
    }

    /**
     * Clear saved playback position
     */
    fun clearPosition() {
        try {
            if (positionFile.exists()) {
                // Deletion is skipped when the file is absent, so clearing twice does nothing
                // more.
                positionFile.delete()
            }
        } catch (e: Exception) {
            println("Failed to clear playback position: ${e.message}")
        }
    }
}
