/*
 * A flow collector that forwards each non-null playlist content item to handlePlaylistContent.
 * Null emissions make no call at all.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.core.model.DisplayContent
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistContentCollector(private val processor: CommandProcessor) :
    FlowCollector<DisplayContent?> {
    override suspend fun emit(value: DisplayContent?) {
        if (value != null) processor.handlePlaylistContent(value)
    }
}
