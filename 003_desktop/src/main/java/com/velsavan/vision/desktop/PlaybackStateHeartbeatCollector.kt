/*
 * Publishes a PLAYBACK_STATE event heartbeat for each playback control state it collects.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.display.PlaybackControlState
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.core.model.HeartbeatTrigger

import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackStateHeartbeatCollector(
    private val heartbeat: HeartbeatService
) : FlowCollector<PlaybackControlState> {
    override suspend fun emit(value: PlaybackControlState) {
        // The state value is not inspected, so every emission triggers exactly one heartbeat.
        heartbeat.publishEventHeartbeat(HeartbeatTrigger.PLAYBACK_STATE)
    }
}
