/*
 * Lists the states an update can be in. Each one is serialized under the lowercase snake_case name
 * given in its SerialName, not under its Kotlin constant name.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UpdateStatus {
    @SerialName("none") NONE,
    @SerialName("available") AVAILABLE,
    @SerialName("downloading") DOWNLOADING,
    @SerialName("downloaded") DOWNLOADED,
    @SerialName("installing") INSTALLING,
    @SerialName("pending_restart") PENDING_RESTART,
    @SerialName("failed") FAILED
}
