/*
 * Saves the received pairing credentials, then after a fixed pause switches the shared app state
 * to playing with them.
 */
package com.velsavan.vision.desktop

import androidx.compose.runtime.MutableState

import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.StoredCredentials

import kotlinx.coroutines.delay

internal suspend fun onCredentialsReceived(
    credentials: StoredCredentials,
    credentialStorage: CredentialStorage,
    appState: MutableState<AppState>,
) {
    logger.info { "Credentials received for screen: ${credentials.screenName}" }
    credentialStorage.save(credentials)
    // Waits 2000 ms before the switch; the credentials are already written to storage by then.
    delay(2000)
    appState.value = AppState.Playing(credentials)
}
