/*
 * Decodes a reply holding only a required registered flag; omitting that flag makes decoding fail.
 */
package com.velsavan.vision.client.pairing

import kotlinx.serialization.Serializable

@Serializable
data class RegistrationStatusResponse(
    val registered: Boolean,
)
