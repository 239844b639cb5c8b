package com.velsavan.vision.client.pairing

import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * Encrypted credential storage for JVM (AWT) environment.
 * Stores credentials in an encrypted file on local disk.
 * 
 * All operations are synchronous.
 */
class CredentialStorage(
    private val storageDir: String = "${System.getProperty("user.home")}/.zen-vision"
) {
    /**
     * Stored file layout: 12-byte IV, then ciphertext with the 16-byte tag appended.
     */
    companion object {
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val GCM_IV_LENGTH = 12
        private const val GCM_TAG_LENGTH_BITS = 128
        private const val PBKDF2_ITERATIONS = 10_000
        private const val KEY_LENGTH_BITS = 256
    }

    /**
     * Unknown JSON keys are ignored so files with extra fields still load.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val credentialsFile = File(storageDir, "credentials.enc")
    private val keyFile = File(storageDir, "credentials.key")

    /**
     * Opens files saved before credentials.key existed. Recomputed on every call; a new hostname or
     * user name gives a different key, and load then returns null.
     */
    private fun deriveKey(): SecretKeySpec {
        // Use hostname + username as password source (predictable for same machine)
        val hostname = try {
            // Falls back to a fixed name; if lookup later succeeds, the key changes.
            InetAddress.getLocalHost().hostName
        } catch (e: Exception) {
            "unknown-host"
        }
        val username = System.getProperty("user.name") ?: "unknown-user"
        val password = "$hostname:$username".toCharArray()
        val salt = "zen-vision-credential-storage-v1".toByteArray()

        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        return SecretKeySpec(factory.generateSecret(spec).encoded, "AES")
    }

    /**
     * The random key in credentials.key, readable and writable by its owner alone, made on the first
     * save. Without it, load falls back to [deriveKey].
     */
    private fun storedKey(create: Boolean): SecretKeySpec {
        if (!keyFile.exists()) {
            if (!create) return deriveKey()
            val bytes = ByteArray(KEY_LENGTH_BITS / 8).also { SecureRandom().nextBytes(it) }
            keyFile.createNewFile()
            keyFile.setReadable(false, false)
            keyFile.setReadable(true, true)
            keyFile.setWritable(false, false)
            keyFile.setWritable(true, true)
            keyFile.writeBytes(bytes)
        }
        return SecretKeySpec(keyFile.readBytes(), "AES")
    }

    private fun encrypt(plaintext: String): ByteArray {
        val key = storedKey(create = true)
        val iv = ByteArray(GCM_IV_LENGTH)
        // Fresh random IV per save, stored ahead of the ciphertext so decrypt can read it back.
        SecureRandom().nextBytes(iv)

        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)

        val ciphertext = cipher.doFinal(plaintext.toByteArray())
        return iv + ciphertext
    }

    private fun decrypt(data: ByteArray): String? {
        // Too short to hold an IV; a file of exactly 12 bytes passes here and fails in doFinal
        // instead.
        if (data.size < GCM_IV_LENGTH) return null

        return try {
            val iv = data.sliceArray(0 until GCM_IV_LENGTH)
            val ciphertext = data.sliceArray(GCM_IV_LENGTH until data.size)

            val key = storedKey(create = false)
            val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
            val spec = GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)

            String(cipher.doFinal(ciphertext))
        } catch (e: Exception) {
            println("Failed to decrypt credentials: ${e.message}")
            // Any failure, including a tag mismatch, becomes null, so load treats it like missing
            // credentials.
            null
        }
    }

    /**
     * Save credentials to encrypted file storage.
     */
    fun save(credentials: StoredCredentials) {
        try {
            File(storageDir).mkdirs()
            val credentialsJson = json.encodeToString(credentials)
            val encryptedData = encrypt(credentialsJson)
            // Replaces the whole file each time.
            credentialsFile.writeBytes(encryptedData)
            println("Credentials saved successfully for screen: ${credentials.screenPublicId}")
        } catch (e: Exception) {
            println("Failed to save credentials: ${e.message}")
            throw e
        }
    }

    /**
     * Load credentials from encrypted file storage.
     * @return StoredCredentials or null if not found/corrupted
     */
    fun load(): StoredCredentials? {
        return try {
            if (!credentialsFile.exists()) {
                return null
            }
            
            val encryptedData = credentialsFile.readBytes()
            val jsonString = decrypt(encryptedData) ?: return null
            val credentials = json.decodeFromString<StoredCredentials>(jsonString)
            
            println("Credentials loaded successfully for screen: ${credentials.screenPublicId}")
            credentials
        } catch (e: Exception) {
            println("Failed to load credentials - may be corrupted: ${e.message}")
            null
        }
    }

    /**
     * Clear all stored credentials.
     */
    fun clear() {
        try {
            if (credentialsFile.exists()) {
                credentialsFile.delete()
                println("Credentials cleared")
            }
        } catch (e: Exception) {
            println("Failed to clear credentials: ${e.message}")
            throw e
        }
    }
    
    /**
     * Check if credentials are stored (quick check without full load).
     */
    fun isPaired(): Boolean {
        // True for any non-empty file, even one that load cannot decrypt or parse.
        return credentialsFile.exists() && credentialsFile.length() > 0
    }
}
