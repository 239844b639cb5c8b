/*
 * Checks PlaybackEventStore against a real database file in a JUnit temporary directory. Events
 * must survive reopening, come back ordered by start time, and be removable by id, by a count cap
 * or by age.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaybackEvent
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PlaybackEventStoreTest {
    @TempDir
    lateinit var tmp: Path
    private val dir get() = tmp.toString()

    /**
     * itemId sets both assetId and playlistItemId, so an event built without it has both null.
     */
    private fun event(startedAt: Long, itemId: Int? = null, endedAt: Long? = null, duration: Int? = null) =
        PlaybackEvent(assetId = itemId?.let { "asset-$it" }, playlistItemId = itemId, contentType = "image",
            url = "https://x/$startedAt.jpg", startedAt = startedAt, endedAt = endedAt, durationSeconds = duration)

    @Test
    fun `stores events in a SQLite file, reads them back by start time and deletes by id`() {
        val full = event(2_000, itemId = 4, endedAt = 7_000, duration = 5)
        val bare = event(1_000)
        PlaybackEventStore(dir).apply {
            insert(full)
            insert(bare)
        }

        // A new store on the same directory reopens the same database.
        val store = PlaybackEventStore(dir)
        val pending = store.getAll()
        // bare was inserted second but starts earlier, so it is listed first: rows are ordered by
        // startedAt, not by insert order.
        assertEquals(listOf(bare, full), pending.map { it.event })

        store.delete(listOf(pending[0].id))
        assertEquals(listOf(full), store.getAll().map { it.event })
    }

    @Test
    fun `pruning removes the oldest inserts beyond the cap and those older than a time`() {
        val store = PlaybackEventStore(dir)
        for (t in 1L..5L) {
            store.insert(event(t))
            Thread.sleep(2) // distinct insert times
        }

        // With five inserts and a cap of 3, the two earliest-created rows (starts 1 and 2) are
        // removed.
        store.enforceMaxCount(3)
        assertEquals(listOf(3L, 4L, 5L), store.getAll().map { it.event.startedAt })

        val newest = store.getAll().last().createdAt
        // The cutoff equals the newest row's createdAt. Rows 3 and 4 were created earlier and are
        // removed, while row 5 stays, so only rows strictly older than the cutoff go.
        store.deleteOlderThan(newest)
        assertEquals(listOf(5L), store.getAll().map { it.event.startedAt })
    }
}
