/*
 * Holds a decoded pairing status reply: a required registered flag plus optional credential
 * fields.
 */
package com.velsavan.vision.client.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Any optional key missing from the reply decodes to null through its default.
 */
@Serializable
data class PairingStatusResponse(
    val registered: Boolean,
    @SerialName("encrypted_credentials") val encryptedCredentials: String? = null,
    val iv: String? = null,
    @SerialName("screen_name") val screenName: String? = null,
)
