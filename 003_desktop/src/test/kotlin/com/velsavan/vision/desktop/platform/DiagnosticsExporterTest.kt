package com.velsavan.vision.desktop.platform

import com.velsavan.vision.desktop.AppPaths
import com.velsavan.vision.desktop.EnvironmentConfig
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiagnosticsExporterTest {
    private val userHome = System.getProperty("user.home")

    @AfterEach
    fun restoreUserHome() {
        System.setProperty("user.home", userHome)
    }

    @Test
    fun `the bundle holds the log files and a system report and lands on the desktop`() {
        val home = Files.createTempDirectory("diagnostics").toFile()
        System.setProperty("user.home", home.path)
        EnvironmentConfig.initialize(emptyArray())
        File(AppPaths.logs).apply { mkdirs() }.resolve("zen-vision.log").writeText("hello log\n")

        val zip = DiagnosticsExporter.exportDiagnostics()!!

        assertEquals(File(home, "Desktop"), zip.parentFile)
        ZipFile(zip).use { archive ->
            assertEquals("hello log\n", archive.getInputStream(archive.getEntry("logs/zen-vision.log")).reader().readText())
            val report = archive.getInputStream(archive.getEntry("system-info.txt")).reader().readText()
            assertTrue(report.contains("Logs directory: ${AppPaths.logs}"))
        }
    }
}
