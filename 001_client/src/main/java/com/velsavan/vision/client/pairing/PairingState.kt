package com.velsavan.vision.client.pairing

import kotlin.time.Instant

/**
 * Pairing flow state for UI.
 */
sealed class PairingState {
    /** Initial state, waiting to start pairing */
    data object Idle : PairingState()

    /** Requesting a new pairing code */
    data object RequestingCode : PairingState()

    /** Displaying pairing code to user */
    data class DisplayingCode(val code: String, val expiresAt: Instant) : PairingState()

    /** Waiting for pairing to complete */
    data object WaitingForPairing : PairingState()

    /** Pairing completed successfully */
    data class PairingComplete(
        val screenName: String,
        val credentials: ScreenCredentials
    ) : PairingState()

    /** Pairing failed; [retrying] when the manager tries again by itself */
    data class Error(val message: String, val retrying: Boolean = false) : PairingState()
}
