/*
 * Serializable transition setting; durationMs defaults to 500 when the input omits it.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TransitionConfig(
    val type: TransitionType,
    val durationMs: Int = 500
)
