/*
 * Produces random 12-character identifiers of lowercase letters and digits, the form
 * FingerprintStorage validates.
 */
package com.velsavan.vision.client.pairing

import java.security.SecureRandom

object DeviceFingerprint {
    private const val LENGTH = 12
    private const val ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()

    fun generate(): String {
        return buildString {
            repeat(LENGTH) {
                // Each position draws one of 36 symbols, uniformly.
                append(ALPHABET[random.nextInt(ALPHABET.length)])
            }
        }
    }
}
