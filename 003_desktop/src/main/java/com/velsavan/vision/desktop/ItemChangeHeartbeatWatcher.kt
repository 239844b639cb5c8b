package com.velsavan.vision.desktop

import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.heartbeat.HeartbeatService

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * distinctUntilChanged runs after the skip, so it collapses repeated equal contents without
 * comparing them to the skipped one.
 */
internal suspend fun watchItemChangeHeartbeats(processor: CommandProcessor, heartbeat: HeartbeatService) {
    // Skip the current value so only later changes trigger a heartbeat
    processor.currentDisplayContent
        .drop(1)
        .distinctUntilChanged()
        .collect(ItemChangeHeartbeatCollector(heartbeat))
}
