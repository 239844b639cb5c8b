/*
 * Publishes an ITEM_CHANGE event heartbeat for each display content value it collects.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.core.model.DisplayContent
import com.velsavan.vision.core.model.HeartbeatTrigger

import kotlinx.coroutines.flow.FlowCollector

internal class ItemChangeHeartbeatCollector(
    private val heartbeat: HeartbeatService
) : FlowCollector<DisplayContent?> {
    override suspend fun emit(value: DisplayContent?) {
        // A null value is ignored, so only non-null content produces a heartbeat.
        if (value != null) heartbeat.publishEventHeartbeat(HeartbeatTrigger.ITEM_CHANGE)
    }
}
