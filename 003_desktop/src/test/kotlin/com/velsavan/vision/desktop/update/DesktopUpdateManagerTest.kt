package com.velsavan.vision.desktop.update

import com.sun.net.httpserver.HttpServer
import com.velsavan.vision.client.update.UpdateState
import com.velsavan.vision.core.model.UpdateStatus
import com.velsavan.vision.desktop.AppPaths
import com.velsavan.vision.desktop.EnvironmentConfig
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DesktopUpdateManagerTest {
    private val userHome = System.getProperty("user.home")
    private val packageBytes = ByteArray(50_000) { (it % 251).toByte() }
    private val checksum = MessageDigest.getInstance("SHA-256").digest(packageBytes).joinToString("") { "%02x".format(it) }
    private val downloads = AtomicInteger()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/vision/packages/") { exchange ->
            downloads.incrementAndGet()
            exchange.sendResponseHeaders(200, packageBytes.size.toLong())
            exchange.responseBody.use { it.write(packageBytes) }
        }
        start()
    }
    private val packageUrl = "http://127.0.0.1:${server.address.port}/vision/packages/v2.2.0/ZenVision-2.2.0.msix"

    init {
        System.setProperty("user.home", Files.createTempDirectory("update-home").toString())
        EnvironmentConfig.initialize(emptyArray())
    }

    @AfterEach
    fun tearDown() {
        server.stop(0)
        System.setProperty("user.home", userHome)
    }

    private val downloadedFile get() = File(AppPaths.home, "updates/ZenVision-2.2.0.msix")

    @Test
    fun `an update command downloads the package, accepts its checksum and goes to installing`() = runBlocking {
        val manager = DesktopUpdateManager(allowedDomains = setOf("127.0.0.1"))

        // The install then fails here (no PowerShell) and waits minutes before its retry.
        val update = launch(Dispatchers.Default) { manager.handleUpdateCommand("2.2.0", packageUrl, true, null, checksum.uppercase()) }
        withTimeout(10_000) { manager.state.first { it.status == UpdateStatus.INSTALLING } }
        update.cancel()

        assertEquals(1, downloads.get())
        assertTrue(downloadedFile.readBytes().contentEquals(packageBytes))
    }

    @Test
    fun `cancelling a scheduled update stops it before the download`() = runBlocking {
        val manager = DesktopUpdateManager(allowedDomains = setOf("127.0.0.1"))

        val update = launch(Dispatchers.Default) {
            manager.handleUpdateCommand("2.2.0", packageUrl, true, System.currentTimeMillis() + 2_000, checksum)
        }
        withTimeout(10_000) { manager.state.first { it.status == UpdateStatus.AVAILABLE } }
        manager.cancelUpdate()

        withTimeout(5_000) { update.join() }
        assertEquals(UpdateState(), manager.state.value)
        assertEquals(0, downloads.get())
    }

    @Test
    fun `a wrong checksum fails the update and deletes the download`() = runBlocking {
        val manager = DesktopUpdateManager(allowedDomains = setOf("127.0.0.1"))

        manager.handleUpdateCommand("2.2.0", packageUrl, true, null, "0".repeat(64))

        assertEquals(UpdateStatus.FAILED, manager.state.value.status)
        assertTrue(manager.state.value.errorMessage!!.startsWith("Checksum mismatch"))
        assertEquals(1, downloads.get())
        assertFalse(downloadedFile.exists())
    }

    @Test
    fun `a host outside the allowed domains or a version leaving the updates folder is refused unfetched`() = runBlocking {
        val manager = DesktopUpdateManager(allowedDomains = setOf("downloads.example"))
        manager.handleUpdateCommand("2.2.0", packageUrl, true, null, checksum)
        assertEquals(UpdateStatus.FAILED, manager.state.value.status)
        assertTrue(manager.state.value.errorMessage!!.contains("domain '127.0.0.1' not in allowed list"))

        DesktopUpdateManager(allowedDomains = setOf("127.0.0.1")).apply {
            handleUpdateCommand("x/../../evil", packageUrl, true, null, checksum)
            assertEquals("Rejected update: invalid version 'x/../../evil'", state.value.errorMessage)
        }
        assertEquals(0, downloads.get())
    }
}
