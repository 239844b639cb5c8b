/*
 * Content kinds; explicit serial names keep the wire values fixed if the constants are renamed.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ContentType {
    @SerialName("IMAGE") IMAGE,
    @SerialName("URL") URL,
    @SerialName("VIDEO") VIDEO,
    @SerialName("YOUTUBE") YOUTUBE
}
