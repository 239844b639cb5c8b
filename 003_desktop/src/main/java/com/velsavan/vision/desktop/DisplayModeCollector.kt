package com.velsavan.vision.desktop

import androidx.compose.runtime.MutableState
import com.velsavan.vision.core.model.DisplayMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that updates the display mode Compose state when a non-null mode is emitted.
 */
class DisplayModeCollector(
    private val displayModeState: MutableState<DisplayMode>,
) : FlowCollector<DisplayMode?> {
    override suspend fun emit(value: DisplayMode?) {
        // Null emissions are ignored, so the state keeps its last non-null mode.
        value?.let { displayModeState.value = it }
    }
}
