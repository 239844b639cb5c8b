package com.velsavan.vision.desktop

import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.FingerprintStorage

/**
 * Suspends while authFailureEvent keeps emitting; a single RegistrationFlowCollector handles every
 * event.
 */
internal suspend fun watchAuthFailures(
    client: MqttClient, apiBaseUrl: String,
    state: AppState, fingerprintStorage: FingerprintStorage,
    handleUnpair: suspend () -> Unit
) {
    client.authFailureEvent.collect(
        RegistrationFlowCollector(apiBaseUrl, state, fingerprintStorage, handleUnpair, client)
    )
}
