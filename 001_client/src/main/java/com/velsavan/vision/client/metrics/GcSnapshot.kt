/*
 * Cumulative GC count and time; subtracting two snapshots gives the activity between them.
 */
package com.velsavan.vision.client.metrics

data class GcSnapshot(val count: Int, val durationMs: Long) {
    operator fun minus(other: GcSnapshot) = GcSnapshot(
        count - other.count,
        durationMs - other.durationMs,
    )

    companion object {
        val ZERO = GcSnapshot(0, 0L)
    }
}
