/*
 * Holds serializable playback settings for one video. Only videoId is required, and the other
 * fields fall back to their defaults when absent.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class YouTubeConfig(
    val videoId: String,
    val startTime: Int = 0,
    val endTime: Int? = null,
    val loop: Boolean = false,
    val autoplay: Boolean = true,
    val muted: Boolean = true
)
