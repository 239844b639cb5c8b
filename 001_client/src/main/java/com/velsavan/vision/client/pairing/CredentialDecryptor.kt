package com.velsavan.vision.client.pairing

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64

/**
 * Handles AES-256-GCM decryption of encrypted credentials.
 * The key is derived from deviceFingerprint + pairingCode via HKDF.
 */
class CredentialDecryptor {
    companion object {
        /**
         * Changing this salt changes every derived key, so data encrypted under the old value then
         * fails tag verification.
         */
        private const val HKDF_SALT = "zen-vision-pairing-v1"
        private const val AES_KEY_SIZE = 32 // 256 bits
        /**
         * Given in bits, as GCMParameterSpec expects; the length check divides by 8 to get 16
         * bytes.
         */
        private const val GCM_TAG_SIZE = 128 // 128 bits
        private const val GCM_IV_SIZE = 12 // 96 bits (standard for GCM)
    }

    /**
     * Decrypts encrypted credentials using the device fingerprint and pairing code.
     * 
     * @param encryptedCredentials Base64-encoded AES-256-GCM ciphertext with authTag appended
     * @param iv Base64-encoded initialization vector (12 bytes for GCM)
     * @param deviceFingerprint The device fingerprint
     * @param pairingCode The pairing code
     * @return Decrypted credentials as a UTF-8 string
     * @throws DecryptionException if decryption fails (wrong key, corrupted data, invalid format)
     */
    fun decrypt(
        encryptedCredentials: String,
        iv: String,
        deviceFingerprint: String,
        pairingCode: String
    ): String {
        return try {
            // Decode Base64 inputs
            val ciphertextWithTag = Base64.decode(encryptedCredentials)
            val ivBytes = Base64.decode(iv)

            // Validate IV length (must be 12 bytes for GCM)
            if (ivBytes.size != GCM_IV_SIZE) {
                throw DecryptionException("Invalid IV size: expected $GCM_IV_SIZE bytes, got ${ivBytes.size}")
            }

            // GCM tag is 16 bytes (128 bits), ensure we have at least that
            if (ciphertextWithTag.size < GCM_TAG_SIZE / 8) {
                throw DecryptionException("Encrypted data too short to contain authentication tag")
            }

            // Derive AES key using HKDF
            val key = deriveKey(deviceFingerprint, pairingCode)

            // Initialize cipher for decryption
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            val gcmSpec = GCMParameterSpec(GCM_TAG_SIZE, ivBytes)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)

            // Decrypt (tag is verified automatically by GCM)
            val plaintext = cipher.doFinal(ciphertextWithTag)

            String(plaintext, Charsets.UTF_8)
        } catch (e: DecryptionException) {
            // Rethrown as is so the specific validation messages are not wrapped a second time.
            throw e
        } catch (e: Exception) {
            // Bad Base64, a wrong key or altered data (tag mismatch) all end here, with the cause
            // kept.
            throw DecryptionException("Failed to decrypt credentials: ${e.message}", e)
        }
    }

    /**
     * Derives a 256-bit AES key from deviceFingerprint and pairingCode using HKDF.
     * 
     * HKDF steps:
     * 1. Extract: PRK = HMAC-SHA256(salt, IKM)
     * 2. Expand: OKM = HMAC-SHA256(PRK, info || 0x01)
     */
    private fun deriveKey(fingerprint: String, pairingCode: String): ByteArray {
        val ikm = fingerprint.toByteArray(Charsets.UTF_8)
        val salt = HKDF_SALT.toByteArray(Charsets.UTF_8)
        // The fingerprint is the input key and the pairing code the info; swapping them yields a
        // different key.
        val info = pairingCode.toByteArray(Charsets.UTF_8)

        // Extract: PRK = HMAC-SHA256(salt, IKM)
        val prk = hmacSha256(salt, ikm)

        // Expand: OKM = HMAC-SHA256(PRK, info || 0x01)
        val infoWithCounter = info + byteArrayOf(0x01)
        // One expand block of 32 bytes already covers the AES-256 key, so only counter 0x01 is
        // needed.
        val okm = hmacSha256(prk, infoWithCounter)

        // HMAC-SHA256 output is 32 bytes (256 bits), used directly as the AES-256 key
        return okm
    }

    private fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val keySpec = SecretKeySpec(key, "HmacSHA256")
        mac.init(keySpec)
        return mac.doFinal(data)
    }
}
