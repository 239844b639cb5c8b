package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Schedule condition
// All fields optional.
// ---------------------------------------------------------------------------

@Serializable
sealed class Schedule {

    /**
     * Run at any time without restriction.
     */
    @Serializable
    @SerialName("always")
    data object Always : Schedule()

    /**
     * Run only within a date/time window and/or on specific days.
     * All fields are optional and default to null.
     */
    @Serializable
    @SerialName("scheduled")
    data class Scheduled(
        /** Date range start. */
        val dateStart: String? = null,
        /** Date range end. */
        val dateEnd: String? = null,
        /** Daily window start time. */
        val timeStart: String? = null,
        /** Daily window end time. */
        val timeEnd: String? = null,
        /**
         * Allowed days of the week.
         */
        val days: List<Int>? = null
    ) : Schedule()
}
