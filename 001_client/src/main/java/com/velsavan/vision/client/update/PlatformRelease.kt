/*
 * Serializable entry giving one platform's release file, its checksum and format.
 */
package com.velsavan.vision.client.update

import kotlinx.serialization.Serializable

@Serializable
data class PlatformRelease(
    val file: String,
    val checksum: String,
    val format: String
)
