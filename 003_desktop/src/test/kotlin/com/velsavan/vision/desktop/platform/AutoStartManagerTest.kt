package com.velsavan.vision.desktop.platform

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AutoStartManagerTest {
    @Test
    fun `enabling writes an XDG autostart entry and disabling removes it`() {
        val dir = File(Files.createTempDirectory("autostart").toFile(), "autostart")
        val manager = AutoStartManager(dir, "Zen Vision", "/opt/zen-vision/bin/ZenVision")

        manager.enable()
        val entry = File(dir, "zen-vision.desktop").readText()
        assertTrue(manager.isEnabled())
        assertTrue(entry.startsWith("[Desktop Entry]\n"))
        assertTrue(entry.contains("\nName=Zen Vision\n"))
        assertTrue(entry.contains("\nExec=/opt/zen-vision/bin/ZenVision\n"))

        manager.disable()
        assertFalse(manager.isEnabled())

        // Of a command line, Windows gets the jar quoted, not the whole line as one program.
        assertTrue(AutoStartManager.getWindowsRegistryAddCommand("ZenVision", "java -jar C:\\Zen Vision\\app.jar")
            .endsWith(""" /d "java -jar \"C:\Zen Vision\app.jar\"" /f"""))
    }
}
