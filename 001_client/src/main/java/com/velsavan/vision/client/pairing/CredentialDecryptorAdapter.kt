/*
 * Exposes CredentialDecryptor through ICredentialDecryptor, forwarding each call unchanged to the
 * wrapped instance.
 */
package com.velsavan.vision.client.pairing

/**
 * Adapter that wraps CredentialDecryptor to implement ICredentialDecryptor.
 */
class CredentialDecryptorAdapter(private val decryptor: CredentialDecryptor) : ICredentialDecryptor {
    
    override fun decrypt(
        encryptedCredentials: String,
        iv: String,
        deviceFingerprint: String,
        pairingCode: String
    ): String {
        // A DecryptionException from the wrapped call propagates unchanged.
        return decryptor.decrypt(encryptedCredentials, iv, deviceFingerprint, pairingCode)
    }
}
