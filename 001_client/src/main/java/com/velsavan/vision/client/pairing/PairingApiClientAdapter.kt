/*
 * Exposes PairingApiClient through IPairingApiClient, forwarding each suspend call with its
 * arguments unchanged so callers can take a test double.
 */
package com.velsavan.vision.client.pairing

/**
 * Adapter that wraps PairingApiClient to implement IPairingApiClient.
 */
class PairingApiClientAdapter(private val client: PairingApiClient) : IPairingApiClient {
    
    override suspend fun requestCode(deviceFingerprint: String): PairingCodeResponse {
        return client.requestCode(deviceFingerprint)
    }
    
    override suspend fun checkStatus(code: String, deviceFingerprint: String): PairingStatusResponse {
        return client.checkStatus(code, deviceFingerprint)
    }
}
