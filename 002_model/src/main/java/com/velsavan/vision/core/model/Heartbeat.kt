/*
 * Models a screen's heartbeat report: identity, timestamp and status, plus optional playback,
 * cache, uptime, update, playlist and performance details, and what prompted the report.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.Serializable

/**
 * Only screenId and timestamp have no default, so decoding needs just those two; every other field
 * falls back to its default, so most are null unless set.
 */
@Serializable
data class Heartbeat(
    val screenId: String,
    val portalUid: String = "",
    val timestamp: Long,
    val status: ScreenStatus = ScreenStatus.ONLINE,
    val appVersion: String? = null,
    val platform: Platform? = null,
    val platformKey: String? = null,
    val playbackState: PlaybackState? = null,
    val cache: HeartbeatCacheStats? = null,
    val appUptimeSeconds: Long? = null,
    val deviceUptimeSeconds: Long? = null,
    val currentPlaylistItemId: Int? = null,
    val updateStatus: UpdateStatus? = null,
    val availableVersion: String? = null,
    val currentPlaylistId: String? = null,
    val currentPlaylistVersion: Int? = null,
    // What caused this heartbeat
    val trigger: HeartbeatTrigger = HeartbeatTrigger.PERIODIC,
    val performance: PerformanceMetrics? = null
)
