package com.velsavan.vision.client.pairing

/**
 * Exception thrown when credential decryption fails.
 * This can occur due to:
 * - Wrong encryption key (mismatched fingerprint or pairing code)
 * - Corrupted encrypted data
 * - Truncated or invalid IV
 * - Invalid Base64 encoding
 */
class DecryptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
