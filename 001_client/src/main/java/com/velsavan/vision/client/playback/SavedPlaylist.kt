/*
 * Wraps a playlist with its millisecond save time for JSON storage.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.Playlist
import kotlinx.serialization.Serializable

@Serializable
data class SavedPlaylist(
    val savedAt: Long,
    val playlist: Playlist
)
