package com.velsavan.vision.client.display

/**
 * Holds callbacks for player control: reading the position, seeking, pausing and resuming.
 */
data class VideoPlayerControls(
    val getPosition: () -> Long,
    val seek: (Long) -> Unit,
    val pause: () -> Unit,
    val resume: () -> Unit,
)
