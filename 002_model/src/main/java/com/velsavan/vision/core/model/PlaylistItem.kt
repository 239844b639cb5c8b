/*
 * Holds one serializable playlist entry; only contentType must be supplied, every other field has
 * a default.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistItem(
    val id: String? = null,
    val databaseId: Int? = null,
    val assetId: String? = null,
    val contentType: ContentType,
    val url: String = "",
    val duration: Int? = null,

    val youtube: YouTubeConfig? = null
)
