package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Playback events grouped under the [portalUid] they belong to.
 */
@Serializable
data class PlaybackEventBatch(
    val portalUid: String,
    val events: List<PlaybackEvent>,
)
