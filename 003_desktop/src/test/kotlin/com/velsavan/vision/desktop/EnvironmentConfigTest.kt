package com.velsavan.vision.desktop

import com.velsavan.vision.core.model.DisplayMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class EnvironmentConfigTest {
    @Test
    fun `command line picks the variant and the last display mode flag`() {
        EnvironmentConfig.initialize(arrayOf("--variant", "staging", "--fullscreen", "--windowed"))

        assertEquals(Variant.STAGING, EnvironmentConfig.variant)
        assertEquals(DisplayMode.WINDOWED, EnvironmentConfig.displayModeOverride)
    }

    @Test
    fun `variant names are case-insensitive with aliases, anything else is refused`() {
        assertEquals(Variant.PRODUCTION, Variant.fromString("Prod"))
        assertEquals(Variant.DEV, Variant.fromString("development"))
        assertThrows(IllegalArgumentException::class.java) { Variant.fromString("qa") }
    }

    @Test
    fun `a --variant without a value counts as absent`() {
        // Falls back to ZEN_VISION_VARIANT, else production.
        EnvironmentConfig.initialize(arrayOf("--maximized", "--variant"))

        assertEquals(Variant.fromString(System.getenv("ZEN_VISION_VARIANT") ?: "production"), EnvironmentConfig.variant)
        assertEquals(DisplayMode.MAXIMIZED, EnvironmentConfig.displayModeOverride)
    }
}
