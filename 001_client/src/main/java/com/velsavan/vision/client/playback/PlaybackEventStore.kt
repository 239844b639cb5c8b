/*
 * Keeps playback events in a local SQLite table until they can be sent. It opens one JDBC
 * connection lazily and reuses it. The constructor creates the storage folder and the table, so
 * every method can assume the table exists. Rows get an autoincrement id and a millisecond
 * created_at. getAll hands back those ids so callers can later pass them to delete, while
 * deleteOlderThan and enforceMaxCount trim rows by created_at.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaybackEvent
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Types

class PlaybackEventStore(
    private val storageDir: String = "${System.getProperty("user.home")}/.zen-vision"
) : PlaybackEventStoreInterface {
    private val dbPath = "$storageDir/playback_events.db"
    /**
     * Opened on first use by getConnection and reopened if it has been closed; all statements go
     * through it.
     */
    private var connection: Connection? = null

    init {
        File(storageDir).mkdirs()
        initializeDatabase()
    }

    private fun getConnection(): Connection {
        if (connection == null || connection!!.isClosed) {
            connection = DriverManager.getConnection("jdbc:sqlite:$dbPath")
        }
        return connection!!
    }

    private fun initializeDatabase() {
        // CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched, so reopening
        // the store keeps pending events. The created_at default is in milliseconds, matching the
        // value insert writes.
        getConnection().createStatement().use { stmt ->
            stmt.executeUpdate(
                """
                CREATE TABLE IF NOT EXISTS pending_playback_events (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    asset_id TEXT,
                    playlist_item_id INTEGER,
                    content_type TEXT NOT NULL,
                    url TEXT NOT NULL,
                    started_at INTEGER NOT NULL,
                    ended_at INTEGER,
                    duration_seconds INTEGER,
                    created_at INTEGER NOT NULL DEFAULT (strftime('%s', 'now') * 1000)
                )
                """.trimIndent()
            )
        }
    }

    override fun insert(event: PlaybackEvent) {
        val sql = """
            INSERT INTO pending_playback_events
            (asset_id, playlist_item_id, content_type, url, started_at, ended_at, duration_seconds, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimIndent()

        getConnection().prepareStatement(sql).use { stmt ->
            stmt.setString(1, event.assetId)
            // JDBC setInt and setLong cannot take null, so nullable columns are bound with setNull
            // and a SQL type instead.
            val playlistItemId = event.playlistItemId
            if (playlistItemId != null) {
                stmt.setInt(2, playlistItemId)
            } else {
                stmt.setNull(2, Types.INTEGER)
            }
            stmt.setString(3, event.contentType)
            stmt.setString(4, event.url)
            stmt.setLong(5, event.startedAt)
            val endedAt = event.endedAt
            if (endedAt != null) {
                stmt.setLong(6, endedAt)
            } else {
                stmt.setNull(6, Types.BIGINT)
            }
            val durationSeconds = event.durationSeconds
            if (durationSeconds != null) {
                stmt.setInt(7, durationSeconds)
            } else {
                stmt.setNull(7, Types.INTEGER)
            }
            // created_at comes from the local clock at insert time, not from the event's own
            // timestamps. deleteOlderThan and enforceMaxCount compare against this value.
            stmt.setLong(8, System.currentTimeMillis())
            stmt.executeUpdate()
        }
    }

    override fun getAll(): List<PendingPlaybackEvent> {
        val results = mutableListOf<PendingPlaybackEvent>()
        // Rows come back in play order (started_at), which may differ from the created_at order
        // used for trimming.
        val sql = "SELECT * FROM pending_playback_events ORDER BY started_at ASC"

        getConnection().createStatement().use { stmt ->
            stmt.executeQuery(sql).use { rs ->
                while (rs.next()) {
                    // getInt and getLong return 0 for SQL NULL, so wasNull is checked right after
                    // each read to turn that back into null. Each check must follow its own
                    // column's read.
                    val event = PlaybackEvent(
                        assetId = rs.getString("asset_id"),
                        playlistItemId = rs.getInt("playlist_item_id").takeIf { !rs.wasNull() },
                        contentType = rs.getString("content_type"),
                        url = rs.getString("url"),
                        startedAt = rs.getLong("started_at"),
                        endedAt = rs.getLong("ended_at").takeIf { !rs.wasNull() },
                        durationSeconds = rs.getInt("duration_seconds").takeIf { !rs.wasNull() }
                    )
                    results.add(
                        PendingPlaybackEvent(
                            id = rs.getLong("id"),
                            event = event,
                            createdAt = rs.getLong("created_at")
                        )
                    )
                }
            }
        }
        return results
    }

    override fun delete(ids: List<Long>) {
        // An empty list returns early because "IN ()" would be invalid SQL.
        if (ids.isEmpty()) return

        // One placeholder per id: ids [4, 9, 12] give "?,?,?", bound in order from parameter index
        // 1.
        val placeholders = ids.joinToString(",") { "?" }
        val sql = "DELETE FROM pending_playback_events WHERE id IN ($placeholders)"

        getConnection().prepareStatement(sql).use { stmt ->
            ids.forEachIndexed { index, id ->
                stmt.setLong(index + 1, id)
            }
            stmt.executeUpdate()
        }
    }

    override fun count(): Int {
        val sql = "SELECT COUNT(*) FROM pending_playback_events"
        return getConnection().createStatement().use { stmt ->
            stmt.executeQuery(sql).use { rs ->
                if (rs.next()) rs.getInt(1) else 0
            }
        }
    }

    override fun deleteOlderThan(timestamp: Long) {
        // Strict less-than: a row created exactly at timestamp is kept.
        val sql = "DELETE FROM pending_playback_events WHERE created_at < ?"
        getConnection().prepareStatement(sql).use { stmt ->
            stmt.setLong(1, timestamp)
            stmt.executeUpdate()
        }
    }

    override fun enforceMaxCount(maxCount: Int) {
        val currentCount = count()
        if (currentCount <= maxCount) return

        // Example: 10,005 rows with maxCount 10,000 give deleteCount 5, so the five rows with the
        // smallest created_at are removed.
        val deleteCount = currentCount - maxCount
        val sql = """
            DELETE FROM pending_playback_events
            WHERE id IN (
                SELECT id FROM pending_playback_events
                ORDER BY created_at ASC
                LIMIT ?
            )
        """.trimIndent()

        getConnection().prepareStatement(sql).use { stmt ->
            stmt.setInt(1, deleteCount)
            stmt.executeUpdate()
        }
    }
}
