/*
 * Handles each emitted signal by asking the pairing API whether this screen is still registered.
 * It then either runs the supplied unpair callback or clears the MQTT client's auth-failure count.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.PairingApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class RegistrationFlowCollector(private val apiBaseUrl: String, private val state: AppState, private val fingerprintStorage: FingerprintStorage, private val handleUnpair: suspend () -> Unit, private val client: MqttClient) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        logger.info { "Auth failure threshold reached, checking registration status..." }
        // The state must be AppState.Playing. The cast sits outside the try, so any other state
        // throws from emit rather than reaching the retry path.
        val pairingClient = PairingApiClient("$apiBaseUrl/${(state as AppState.Playing).credentials.portalUid}")
        try {
            val registrationStatus = pairingClient.checkRegistrationStatus(
                state.credentials.screenPublicId,
                fingerprintStorage.getOrCreateFingerprint(),
            )
            if (!registrationStatus.registered) {
                logger.info { "Screen is no longer registered, clearing credentials..." }
                handleUnpair()
            } else {
                logger.warn { "Screen is still registered but auth failed - possible credentials issue" }
                // The server still lists the screen, so credentials are kept and only the client's
                // failure count is cleared.
                client.resetAuthFailures()
            }
        } catch (e: Exception) {
            logger.warn(e) { "Failed to check registration status, will retry in 30s" }
            // Because emit suspends here, the upstream flow cannot deliver its next signal until
            // the 30-second wait ends.
            delay(30_000)
        }
    }
}
