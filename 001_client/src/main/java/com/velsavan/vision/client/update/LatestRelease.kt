/*
 * Serializable record of the newest release: its version, builds keyed by platform, an optional
 * mandatory flag and promotion time.
 */
package com.velsavan.vision.client.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LatestRelease(
    val version: String,
    val platforms: Map<String, PlatformRelease>,
    val mandatory: Boolean = false,
    @SerialName("promotedAt")
    val promotedAt: String? = null
)
