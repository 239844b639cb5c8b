/*
 * A stored playback event with its database row id and creation time.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaybackEvent

data class PendingPlaybackEvent(
    val id: Long,
    val event: PlaybackEvent,
    val createdAt: Long
)
