package com.velsavan.vision.client.pairing

/**
 * Interface for fingerprint storage to enable testing.
 */
interface IFingerprintStorage {
    /**
     * Returns the stored value; after clearFingerprint, the next call creates one.
     */
    fun getOrCreateFingerprint(): String
    fun clearFingerprint()
}
