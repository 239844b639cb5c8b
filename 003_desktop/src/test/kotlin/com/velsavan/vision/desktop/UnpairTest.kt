package com.velsavan.vision.desktop

import com.sun.net.httpserver.HttpServer
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.createMqttClient
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.StoredCredentials
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UnpairTest {
    private var registered = false
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path
            val body = """{"registered":$registered}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val apiBaseUrl = "http://127.0.0.1:${server.address.port}"
    private val credentials = StoredCredentials(
        screenPublicId = "scr1", screenName = "Lobby", visionTenantSlug = "demo", mqttUsername = "u",
        mqttPassword = "p", portalUid = "portal1", deviceFingerprint = "fp", pairedAt = 0,
    )
    private val client = createMqttClient(MqttClientConfig("tcp://127.0.0.1:1", "u", "p", "desktop-scr1", "demo", "scr1", "portal1"))
    private val fingerprintStorage = FingerprintStorage(Files.createTempDirectory("fingerprint").toString())
    private var unpairs = 0

    @AfterEach
    fun stopServer() = server.stop(0)

    @Test
    fun `an unpair command from the server runs the unpair handler`() = runBlocking {
        UnpairCommandHandler { unpairs++ }.onUnpair(null)

        assertEquals(1, unpairs)
    }

    @Test
    fun `after auth failures, a screen the server no longer knows is unpaired`() = runBlocking {
        registered = false
        RegistrationFlowCollector(apiBaseUrl, AppState.Playing(credentials), fingerprintStorage, { unpairs++ }, client).emit(Unit)

        assertEquals(listOf("/portal1/api/vision/screens/scr1/registration-status"), requests)
        assertEquals(1, unpairs)
    }

    @Test
    fun `after auth failures, a still registered screen stays paired`() = runBlocking {
        registered = true
        RegistrationFlowCollector(apiBaseUrl, AppState.Playing(credentials), fingerprintStorage, { unpairs++ }, client).emit(Unit)

        assertEquals(0, unpairs)
    }
}
