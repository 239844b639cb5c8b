package com.velsavan.vision.client.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Credentials of a paired screen.
 * Serialized with snake_case field names; the last three fields are optional.
 */
@Serializable
data class ScreenCredentials(
    @SerialName("screen_public_id")
    val screenPublicId: String,

    @SerialName("screen_name")
    val screenName: String,

    @SerialName("vision_tenant_slug")
    val visionTenantSlug: String,

    @SerialName("mqtt_username")
    val mqttUsername: String,

    @SerialName("mqtt_password")
    val mqttPassword: String,

    // Empty when not provided.
    @SerialName("portal_uid")
    val portalUid: String = "",

    // Empty when not provided.
    @SerialName("signing_secret")
    val signingSecret: String = "",

    val groups: List<String> = emptyList(),
)
