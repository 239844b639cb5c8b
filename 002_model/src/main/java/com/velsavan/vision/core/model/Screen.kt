/*
 * Serializable record linking a screen's identity and tenant to its current ScreenStatus.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Screen(
    val id: String,
    val tenantSlug: String,
    val name: String,
    val status: ScreenStatus
)
