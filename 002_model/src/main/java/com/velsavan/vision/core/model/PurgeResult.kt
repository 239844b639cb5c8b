/*
 * Serializable summary of a purge: action, items removed, bytes freed, optional URL.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * A missing url decodes as null through its default.
 */
@Serializable
data class PurgeResult(
    val action: String,
    val itemsRemoved: Int,
    val bytesFreed: Long,
    val url: String? = null
)
