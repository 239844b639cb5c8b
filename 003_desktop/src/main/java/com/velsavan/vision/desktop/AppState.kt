/*
 * Models the app's top-level phase: loading, pairing or playing.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.pairing.PairingState
import com.velsavan.vision.client.pairing.StoredCredentials

/**
 * Sealed, so an exhaustive when over it needs no else branch.
 */
sealed class AppState {
    data object Loading : AppState()
    data class Pairing(val pairingState: PairingState) : AppState()
    data class Playing(val credentials: StoredCredentials) : AppState()
}
