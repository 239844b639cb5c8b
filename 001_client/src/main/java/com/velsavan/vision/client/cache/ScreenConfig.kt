package com.velsavan.vision.client.cache

import kotlinx.serialization.Serializable

/**
 * Screen configuration holding optional cache settings.
 */
@Serializable
data class ScreenConfig(
    val cache: CacheSettings? = null,
)
