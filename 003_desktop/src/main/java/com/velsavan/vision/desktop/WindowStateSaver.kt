package com.velsavan.vision.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that saves window state when emitted.
 */
internal class WindowStateSaver(
    private val windowStateStorage: WindowStateStorage,
) : FlowCollector<WindowStateData> {
    /**
     * Every emitted state is saved; nothing here skips repeats or throttles.
     */
    override suspend fun emit(value: WindowStateData) {
        windowStateStorage.save(value)
    }
}
