/*
 * Exposes FingerprintStorage through IFingerprintStorage, forwarding both calls to the wrapped
 * instance so tests can swap in a fake.
 */
package com.velsavan.vision.client.pairing

/**
 * Adapter that wraps FingerprintStorage to implement IFingerprintStorage.
 */
class FingerprintStorageAdapter(private val storage: FingerprintStorage) : IFingerprintStorage {
    
    override fun getOrCreateFingerprint(): String {
        return storage.getOrCreateFingerprint()
    }
    
    override fun clearFingerprint() {
        storage.clearFingerprint()
    }
}
