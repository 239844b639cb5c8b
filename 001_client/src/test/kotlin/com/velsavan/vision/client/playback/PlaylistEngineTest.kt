/*
 * Drives PlaylistEngine with a one-block playlist whose block plays only in a 09:00 to 10:00 UTC
 * window. The TestClock starts inside that window. Playback runs on Default dispatcher coroutines,
 * so tests poll the engine's state flows with waitUntil. Each test's scope is cancelled afterwards
 * so no engine keeps running.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.client.testing.TestClock
import com.velsavan.vision.client.testing.waitUntil
import com.velsavan.vision.core.model.ContentType
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.Playlist
import com.velsavan.vision.core.model.PlaylistBlock
import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.Schedule
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PlaylistEngineTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Half past nine UTC lies inside the morning block's window, so its item is active from the
     * start.
     */
    private val clock = TestClock(Instant.parse("2025-01-04T09:30:00Z"))
    private val engine = PlaylistEngine(ScheduleEvaluator(clock, TimeZone.UTC), clock)
    private val playlist = Playlist(
        id = "pl-1",
        blocks = listOf(
            PlaylistBlock(
                "morning", position = 0,
                schedule = Schedule.Scheduled(timeStart = "09:00", timeEnd = "10:00"),
                items = listOf(PlaylistItem(id = "i1", databaseId = 7, contentType = ContentType.IMAGE,
                    url = "https://x/a.jpg", duration = 60)),
            ),
        ),
    )

    @AfterEach
    fun tearDown() = scope.cancel()

    @Test
    fun `plays the scheduled item as display content`() {
        engine.start(playlist, scope)
        waitUntil { engine.currentContent.value != null }

        // The cast fails the test if an image item is mapped to any other kind of DisplayContent.
        val content = engine.currentContent.value as DisplayContent.Image
        assertEquals("https://x/a.jpg", content.url)
        assertEquals(60, content.duration)
        assertEquals("i1", content.playlistItemId)
        assertEquals(7, content.playlistItemDatabaseId)
    }

    @Test
    fun `next wrapping onto an empty schedule shows the splash`() {
        engine.start(playlist, scope)
        // Waiting for Playing first makes sure next acts on a started playlist rather than racing
        // start.
        waitUntil { engine.state.value is PlaylistState.Playing }

        // 11:00 is past the only block's window, so when next wraps around, the evaluator finds no
        // active items.
        clock.time = Instant.parse("2025-01-04T11:00:00Z")
        engine.next(scope)

        waitUntil { engine.currentContent.value is DisplayContent.Splash }
    }
}
