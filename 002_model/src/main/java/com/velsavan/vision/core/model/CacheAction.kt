/*
 * Serializable cache commands; the SerialName values, not the constant names, appear in serialized
 * data.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CacheAction {
    @SerialName("purge_all") PURGE_ALL,
    @SerialName("purge_url") PURGE_URL,
    @SerialName("get_inventory") GET_INVENTORY,
}
