package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * One asset-playback session. [startedAt] is required; [endedAt] and
 * [durationSeconds] may be absent.
 */
@Serializable
data class PlaybackEvent(
    val assetId: String? = null,
    val playlistItemId: Int? = null,
    val contentType: String,
    val url: String,
    val startedAt: Long,
    val endedAt: Long? = null,
    val durationSeconds: Int? = null,
)
