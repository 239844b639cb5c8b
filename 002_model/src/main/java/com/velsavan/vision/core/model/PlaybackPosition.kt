package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Where playback of a playlist stood, with the items that were active then.
 */
@Serializable
data class PlaybackPosition(
    val playlistId: String,
    val currentIndex: Int,
    val activeItems: List<PlaylistItem>,
)
