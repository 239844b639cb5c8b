/*
 * Covers the shared model's rules: command expiry, SemVer ordering, platform keys, and JSON
 * decoding of commands, payloads and heartbeats with their defaults. It also checks the small enum
 * helpers for display modes and announcement types. The decoder ignores unknown keys, so each test
 * asserts only the fields and defaults it cares about.
 */
package com.velsavan.vision.core

import com.velsavan.vision.core.model.AnnouncementType
import com.velsavan.vision.core.model.Command
import com.velsavan.vision.core.model.CommandPayload
import com.velsavan.vision.core.model.CommandType
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.Heartbeat
import com.velsavan.vision.core.model.HeartbeatTrigger
import com.velsavan.vision.core.model.OverlayStyle
import com.velsavan.vision.core.model.PlatformKeys
import com.velsavan.vision.core.model.PlaylistBlock
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.Schedule
import com.velsavan.vision.core.model.ScreenStatus
import com.velsavan.vision.core.util.SemVer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ModelRulesTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun `command expiry counts the expiry millisecond as valid and null as never`() {
        val now = System.currentTimeMillis()
        assertFalse(Command("a", CommandType.SYSTEM, now).isExpired())
        assertFalse(Command("b", CommandType.SYSTEM, now, expires = now + 60_000).isExpired())
        // now - 1 is one millisecond past the expiry, the smallest gap that counts as expired.
        assertTrue(Command("c", CommandType.SYSTEM, now, expires = now - 1).isExpired())
    }

    @Test
    fun `semver compares numerically and ranks a release above its pre-release`() {
        assertTrue(SemVer.isNewer("2.10.0", "2.9.9"))
        assertTrue(SemVer.isNewer("v3.0.0", "2.1.1"))
        assertFalse(SemVer.isNewer("2.1.1", "2.1.1"))
        assertFalse(SemVer.isNewer("2.1.0", "2.1.1"))
        // The numbers are equal, so the pre-release tag decides: the release beats beta.1, but not
        // the other way round.
        assertTrue(SemVer.isNewer("2.2.0", "2.2.0-beta.1"))
        assertFalse(SemVer.isNewer("2.2.0-beta.1", "2.2.0"))
        // "latest" does not match the pattern, so isNewer returns false rather than throwing.
        assertFalse(SemVer.isNewer("latest", "2.1.1"))
    }

    @Test
    fun `platform keys map jvm os and arch names`() {
        assertEquals("windows-amd64", PlatformKeys.fromOsAndArch("Windows 11", "amd64"))
        assertEquals("linux-arm64", PlatformKeys.fromOsAndArch("Linux", "aarch64"))
        assertEquals("macos-amd64", PlatformKeys.fromOsAndArch("Mac OS X", "x86_64"))
        // riscv64 is no known architecture alias and SunOS starts with no known OS prefix, so both
        // give null.
        assertNull(PlatformKeys.fromOsAndArch("Linux", "riscv64"))
        assertNull(PlatformKeys.fromOsAndArch("SunOS", "amd64"))
    }

    @Test
    fun `command payloads decode with their wire names and defaults`() {
        // The payload stays a JSON element on Command and is decoded into a typed payload in a
        // second step.
        val command = json.decodeFromString<Command>(
            """{"id":"1","type":"PLAYLIST","timestamp":5,"payload":{"id":"p","blocks":[
               {"name":"b","position":0,"schedule":{"type":"scheduled","days":[1,7],"timeStart":"22:00"},
                "items":[{"contentType":"IMAGE","url":"http://x/a.png","duration":5}]}]}}""",
        )
        val playlist = json.decodeFromJsonElement<CommandPayload.Playlist>(command.payload!!)
        // Neither loop nor version is in the JSON, so these two assertions check their defaults.
        assertTrue(playlist.loop)
        assertEquals(0, playlist.toPlaylist().version)
        val block = playlist.blocks.single()
        // The "scheduled" type tag selects the Scheduled variant, and the fields not sent take
        // their defaults.
        assertEquals(Schedule.Scheduled(days = listOf(1, 7), timeStart = "22:00"), block.schedule)
        // A block decoded without any schedule falls back to Always.
        assertEquals(Schedule.Always, json.decodeFromString<PlaylistBlock>("""{"name":"n","position":1}""").schedule)

        // System payload keys are snake_case on the wire and map to camelCase properties, and
        // "fullscreen" selects DisplayMode.FULLSCREEN.
        val system = json.decodeFromString<CommandPayload.System>(
            """{"action":"update","download_url":"http://u/p.msix","scheduled_at":9,"display_mode":"fullscreen"}""",
        )
        assertEquals("http://u/p.msix", system.downloadUrl)
        assertEquals(DisplayMode.FULLSCREEN, system.displayMode)
        // An empty Cache payload gets 3 concurrent downloads by default.
        assertEquals(3, json.decodeFromString<CommandPayload.Cache>("{}").maxConcurrentDownloads)
        // An item with only a url fails to decode, so at least one of its other fields is
        // required.
        assertThrows<Exception> { json.decodeFromString<PlaylistItem>("""{"url":"x"}""") }
    }

    @Test
    fun `heartbeat decodes with only its required fields`() {
        // A heartbeat needs only screenId and timestamp, and every other field has a default.
        val heartbeat = json.decodeFromString<Heartbeat>("""{"screenId":"s","timestamp":1}""")
        assertEquals(ScreenStatus.ONLINE, heartbeat.status)
        assertEquals(HeartbeatTrigger.PERIODIC, heartbeat.trigger)
    }

    @Test
    fun `display modes cycle and announcement types pick their overlay style`() {
        // next steps through the modes and wraps from MAXIMIZED back to FULLSCREEN.
        assertEquals(DisplayMode.WINDOWED, DisplayMode.FULLSCREEN.next())
        assertEquals(DisplayMode.FULLSCREEN, DisplayMode.MAXIMIZED.next())
        assertEquals(OverlayStyle.FULL_SCREEN_TAKEOVER, AnnouncementType.EMERGENCY.defaultStyle())
        assertEquals(OverlayStyle.LOWER_THIRD, AnnouncementType.PROMOTION.defaultStyle())
    }
}
