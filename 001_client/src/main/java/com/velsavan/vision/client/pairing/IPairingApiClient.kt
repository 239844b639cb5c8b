package com.velsavan.vision.client.pairing

/**
 * Interface for pairing API client to enable testing.
 */
interface IPairingApiClient {
    /**
     * Suspending, so call from a coroutine; both take the device fingerprint.
     */
    suspend fun requestCode(deviceFingerprint: String): PairingCodeResponse
    suspend fun checkStatus(code: String, deviceFingerprint: String): PairingStatusResponse
}
