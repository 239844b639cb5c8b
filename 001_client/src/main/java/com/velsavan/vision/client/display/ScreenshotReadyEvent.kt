/*
 * Serializable record tying a command and portal uid to a screenshot URL; the snake_case property
 * names serve as the JSON keys.
 */
package com.velsavan.vision.client.display

import kotlinx.serialization.Serializable

@Serializable
data class ScreenshotReadyEvent(
    val command_id: String,
    val portal_uid: String,
    val screenshot_url: String,
)
