/*
 * Serializable announcement payload holding message text, type, display duration in milliseconds
 * and an optional overlay style.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AnnouncementPayload(
    val message: String,
    val type: AnnouncementType,
    val durationMs: Long,
    val style: OverlayStyle? = null,
)
