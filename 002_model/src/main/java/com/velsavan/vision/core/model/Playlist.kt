/*
 * Describes a serializable playlist: an id, a block list, loop and shuffle flags, and a version.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Only id is required; fields absent from decoded input take their default values.
 */
@Serializable
data class Playlist(
    val id: String,
    val blocks: List<PlaylistBlock> = emptyList(),
    val loop: Boolean = true,
    val shuffle: Boolean = false,
    val version: Int = 0
)
