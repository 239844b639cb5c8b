/*
 * Models playback as a closed set of states; Playing and Paused carry the same playlist, index and
 * active items, and Paused may add a video position.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.Playlist

sealed class PlaylistState {
    data object Idle : PlaylistState()
    data class Playing(
        val playlist: Playlist,
        val currentIndex: Int,
        val activeItems: List<ActiveItem>
    ) : PlaylistState()
    data class Paused(
        val playlist: Playlist,
        val currentIndex: Int,
        val activeItems: List<ActiveItem>,
        val videoPositionMs: Long? = null  // Position when paused
    ) : PlaylistState()
    data class Stopped(val playlist: Playlist) : PlaylistState()
}
