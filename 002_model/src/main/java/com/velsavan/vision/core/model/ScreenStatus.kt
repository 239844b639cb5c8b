package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class ScreenStatus {
    /**
     * Constants serialize by name, so renaming one breaks previously stored or received data.
     */
    ONLINE, OFFLINE, UNKNOWN
}
