package com.velsavan.vision.desktop.video

import java.io.File
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BundledVlcDiscoveryStrategyTest {
    @TempDir
    lateinit var tmp: Path

    @AfterEach
    fun clearProperties() {
        System.clearProperty("zen.vlc.path")
        System.clearProperty("app.home")
    }

    private fun vlcDir(path: String, withLibrary: Boolean = true) = File(tmp.toFile(), path).apply {
        mkdirs()
        if (withLibrary) File(this, "libvlc.so").writeText("")
    }

    @Test
    fun `the explicit path comes before app home, and a folder without libvlc is skipped`() {
        val explicit = vlcDir("explicit")
        val appHomeVlc = vlcDir("home/lib/vlc")
        System.setProperty("app.home", File(tmp.toFile(), "home").path)
        System.setProperty("zen.vlc.path", explicit.path)
        assertEquals(explicit.absolutePath, BundledVlcDiscoveryStrategy().discover())

        System.setProperty("zen.vlc.path", vlcDir("empty", withLibrary = false).path)
        assertEquals(appHomeVlc.absolutePath, BundledVlcDiscoveryStrategy().discover())

        System.clearProperty("app.home")
        assertNull(BundledVlcDiscoveryStrategy().discover())
    }
}
