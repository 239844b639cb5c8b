/*
 * Serializable screen config holding v and an optional groupId, which is null when omitted.
 */
package com.velsavan.vision.client.config

import kotlinx.serialization.Serializable

@Serializable
data class MqttScreenConfig(val v: Int, val groupId: String? = null)
