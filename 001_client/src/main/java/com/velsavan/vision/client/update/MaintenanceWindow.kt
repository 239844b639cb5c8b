/*
 * Checks whether an hour falls inside a daily window, including windows that cross midnight.
 */
package com.velsavan.vision.client.update

data class MaintenanceWindow(
    val startHour: Int,
    val endHour: Int
) {
    /**
     * End hour is exclusive and minute is ignored; start 22, end 2 matches 22, 23, 0 and 1, while
     * equal start and end match every hour.
     */
    fun isInWindow(hour: Int, minute: Int = 0): Boolean =
        if (startHour < endHour) hour in startHour until endHour
        else hour >= startHour || hour < endHour  // wraps midnight
}
