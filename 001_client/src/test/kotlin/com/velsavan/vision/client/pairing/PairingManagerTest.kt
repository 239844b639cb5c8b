/*
 * Runs PairingManager with its real API client, fingerprint storage and decryptor against a local
 * HTTP server that answers the code and status endpoints. The manager asks for a code and polls
 * its status with the device fingerprint in a header. It then receives credentials sealed with a
 * key derived from that fingerprint and the code. encrypt rebuilds that sealing, so decryption is
 * exercised for real. Each test waits on manager.state and then checks the stored credentials or
 * the error text.
 */
package com.velsavan.vision.client.pairing

import com.sun.net.httpserver.HttpServer
import com.velsavan.vision.client.testing.freePort
import com.velsavan.vision.client.testing.waitUntil
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PairingManagerTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun preferencesInTempDir() {
            // FingerprintStorage keeps a Preferences backup; keep it out of the real home.
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
        }
    }

    @TempDir
    lateinit var tmp: Path
    private val dir get() = tmp.toString()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set only by startServer and stopped in tearDown; stays null in a test that never starts one.
     */
    private var server: HttpServer? = null

    /**
     * Snake_case fields as sent; the first test reads them back as screenPublicId, mqttPassword
     * and groups.
     */
    private val credentialsJson = """{"screen_public_id":"scr-1","screen_name":"Lobby","vision_tenant_slug":"acme",
        "mqtt_username":"user","mqtt_password":"secret","portal_uid":"pu-1","groups":["g1"]}"""

    @AfterEach
    fun tearDown() {
        // Cancelling the scope ends the manager's polling before the server goes.
        scope.cancel()
        server?.stop(0)
    }

    /** What the control plane does: HKDF-SHA256(fingerprint, code) as key, AES-256-GCM. */
    private fun encrypt(plain: String, fingerprint: String, code: String): Pair<String, String> {
        fun hmac(key: ByteArray, data: ByteArray) =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
        // Extract step: HMAC keyed by the fixed salt string over the fingerprint.
        val prk = hmac("zen-vision-pairing-v1".toByteArray(), fingerprint.toByteArray())
        // Expand step for a single block: HMAC of the code followed by byte 1, giving 32 bytes,
        // the AES-256 key.
        val key = hmac(prk, code.toByteArray() + byteArrayOf(1))
        // A fresh random 12-byte IV for every call; the tag is 128 bits.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val enc = Base64.getEncoder()
        // Returns the base64 ciphertext with its tag appended and the base64 IV, as the status
        // response carries them.
        return enc.encodeToString(cipher.doFinal(plain.toByteArray())) to enc.encodeToString(iv)
    }

    /** Control plane stand-in: issues code ABC123, then reports it registered. */
    private fun startServer(codeStatus: Int = 200, keyCode: String = "ABC123"): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Issues code ABC123, expiring ten minutes from now; a non-200 status is sent with length
        // -1, which means no body.
        http.createContext("/control/api/vision/pairing/code") { ex ->
            val expires = Clock.System.now() + 10.minutes
            val body = """{"code":"ABC123","expires_at":"$expires"}""".toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(codeStatus, if (codeStatus == 200) body.size.toLong() else -1)
            if (codeStatus == 200) ex.responseBody.write(body)
            ex.close()
        }
        http.createContext("/control/api/vision/pairing/ABC123/status") { ex ->
            val fingerprint = ex.requestHeaders.getFirst("X-Device-Fingerprint")
            val (cred, iv) = encrypt(credentialsJson, fingerprint, keyCode)
            val body = """{"registered":true,"encrypted_credentials":"$cred","iv":"$iv","screen_name":"Lobby"}"""
                .toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
            ex.close()
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    /**
     * onCredentialsReceived saves into the given storage, so a stored result proves the callback
     * ran.
     */
    private fun pairingManager(baseUrl: String, storage: CredentialStorage) = PairingManager(
        PairingApiClientAdapter(PairingApiClient(baseUrl)),
        FingerprintStorageAdapter(FingerprintStorage(dir)),
        CredentialDecryptorAdapter(CredentialDecryptor()),
        onCredentialsReceived = { storage.save(it) },
    )

    @Test
    fun `pairs with a code, decrypts the credentials and stores them`() {
        val storage = CredentialStorage(dir)
        val manager = pairingManager(startServer(), storage)

        manager.startPairing(scope)
        // Waits for both the completed state and the saved credentials.
        waitUntil { manager.state.value is PairingState.PairingComplete && storage.isPaired() }

        // A new CredentialStorage reads back from disk, not from memory.
        val stored = CredentialStorage(dir).load()!!
        assertEquals("scr-1", stored.screenPublicId)
        assertEquals("secret", stored.mqttPassword)
        assertEquals(listOf("g1"), stored.groups)
        // The stored fingerprint is the one FingerprintStorage keeps in the same dir.
        assertEquals(FingerprintStorage(dir).getOrCreateFingerprint(), stored.deviceFingerprint)
        // The key is not rebuilt from host and user names: the file copied alone does not open.
        val copy = Files.createDirectories(tmp.resolve("copy"))
        Files.copy(tmp.resolve("credentials.enc"), copy.resolve("credentials.enc"))
        // Load on the copy yields null rather than throwing.
        assertNull(CredentialStorage(copy.toString()).load())
    }

    @Test
    fun `credentials sealed under another code fail to decrypt and nothing is stored`() {
        val storage = CredentialStorage(dir)
        // Sealed under ZZZ999 while the client holds ABC123, so GCM authentication fails.
        val manager = pairingManager(startServer(keyCode = "ZZZ999"), storage)

        manager.startPairing(scope)
        waitUntil { manager.state.value is PairingState.Error }

        assertTrue((manager.state.value as PairingState.Error).message.startsWith("Failed to decrypt"))
        // Nothing is saved after a failed decrypt.
        assertNull(storage.load())
    }

    @Test
    fun `a rate-limited code request stops with an error, an unreachable server is retried by the manager`() {
        // The code request is answered with 429.
        val manager = pairingManager(startServer(codeStatus = 429), CredentialStorage(dir))

        manager.startPairing(scope)
        waitUntil { manager.state.value is PairingState.Error }

        // Rate limiting ends in an error without the retrying flag.
        assertEquals(PairingState.Error("Too many requests. Please wait a moment and try again."), manager.state.value)

        // A port from freePort with nothing started on it here.
        val unreachable = pairingManager("http://127.0.0.1:${freePort()}", CredentialStorage(dir))
        unreachable.startPairing(scope)
        waitUntil { unreachable.state.value is PairingState.Error }

        // A network failure is reported with retrying = true, so the manager keeps trying.
        assertEquals(PairingState.Error("Network error. Retrying...", retrying = true), unreachable.state.value)
    }
}
