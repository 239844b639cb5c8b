/*
 * Closed set of states; only Error carries data, a message string.
 */
package com.velsavan.vision.desktop.video

sealed class VlcState {
    data object Initializing : VlcState()
    data object Ready : VlcState()
    data object Playing : VlcState()
    data class Error(val message: String) : VlcState()
}
