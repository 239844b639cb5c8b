/*
 * Serializable overlay message with its style, layer, duration and weight; schedule defaults to
 * Schedule.Always when omitted.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

@Serializable
data class Overlay(
    val id: String,
    val message: String,
    val style: OverlayStyle,
    val layer: OverlayLayer,
    val durationSeconds: Int,
    val weight: Int,
    val schedule: Schedule = Schedule.Always
)
