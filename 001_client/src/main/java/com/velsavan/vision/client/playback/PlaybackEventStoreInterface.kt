/*
 * Storage contract for playback events awaiting sync: add, read all, delete by id, and trim by age
 * or count.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaybackEvent

interface PlaybackEventStoreInterface {
    fun insert(event: PlaybackEvent)
    fun getAll(): List<PendingPlaybackEvent>
    fun delete(ids: List<Long>)
    fun count(): Int
    fun deleteOlderThan(timestamp: Long)
    fun enforceMaxCount(maxCount: Int)
}
