package com.velsavan.vision.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.velsavan.vision.core.model.DisplayMode
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WindowStateStorageTest {
    private val home = Files.createTempDirectory("window-state").toFile()

    @Test
    fun `window geometry, on-top and display mode survive a restart`() = runBlocking {
        val state = mapWindowState(WindowPosition(40.5.dp, 30.dp), DpSize(800.dp, 600.dp), true, DisplayMode.FULLSCREEN)
        WindowStateSaver(WindowStateStorage(home.path)).emit(state)

        val loaded = WindowStateStorage(home.path).load()

        assertEquals(WindowStateData(40, 30, 800, 600, alwaysOnTop = true, displayMode = DisplayMode.FULLSCREEN), loaded)
    }

    @Test
    fun `an unreadable state file is dropped`() {
        val file = File(home, "window.json").apply { writeText("{ not json") }

        assertNull(WindowStateStorage(home.path).load())
        assertFalse(file.exists())
    }
}
