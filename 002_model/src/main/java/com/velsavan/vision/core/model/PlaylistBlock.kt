package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * A named, positioned block of playlist items with a schedule and an optional transition.
 */
@Serializable
data class PlaylistBlock(
    val name: String,
    val position: Int,
    val exclusive: Boolean = false,
    val schedule: Schedule = Schedule.Always,
    val items: List<PlaylistItem> = emptyList(),
    val transition: TransitionConfig? = null,
)
