/*
 * Turns each update state emitted for one command and version into a published update event. Only
 * the downloading, downloaded, installing and failed statuses produce an event.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.client.update.UpdateState
import com.velsavan.vision.core.model.UpdateStatus
import kotlinx.coroutines.flow.FlowCollector

internal class UpdateEventCollector(
    private val processor: CommandProcessor,
    private val commandId: String,
    private val version: String,
) : FlowCollector<UpdateState> {
    override suspend fun emit(value: UpdateState) {
        // For example, DOWNLOADED maps to "update_downloaded", and any unlisted status maps to
        // null.
        val eventType = when (value.status) {
            UpdateStatus.DOWNLOADING -> "update_downloading"
            UpdateStatus.DOWNLOADED -> "update_downloaded"
            UpdateStatus.INSTALLING -> "update_installing"
            UpdateStatus.FAILED -> "update_failed"
            else -> null
        }
        // The state's errorMessage is passed along whatever the status is, not only for FAILED.
        if (eventType != null) {
            processor.publishUpdateEvent(commandId, eventType, version, value.errorMessage)
        }
    }
}
