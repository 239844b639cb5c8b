package com.velsavan.vision.client.pairing

/**
 * Interface for credential decryptors to enable testing.
 */
interface ICredentialDecryptor {
    /**
     * The shown implementation throws DecryptionException on any failure.
     */
    fun decrypt(
        encryptedCredentials: String,
        iv: String,
        deviceFingerprint: String,
        pairingCode: String
    ): String
}
