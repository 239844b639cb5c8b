package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class TransitionType {
    /**
     * Serialized by constant name; renaming a value breaks existing transition configs.
     */
    NONE, CROSSFADE, SLIDE_LEFT, SLIDE_RIGHT
}
