package com.velsavan.vision.client.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response from the pairing API when requesting a pairing code.
 */
@Serializable
data class PairingCodeResponse(
    val code: String,
    @SerialName("expires_at") val expiresAt: String
)
