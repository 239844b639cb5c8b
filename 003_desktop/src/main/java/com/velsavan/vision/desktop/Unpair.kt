package com.velsavan.vision.desktop

/**
 * Runs the supplied unpair handler.
 */
private suspend fun runUnpair(
    handleUnpair: suspend () -> Unit,
) {
    // Exceptions from the handler reach the caller, because none are caught here.
    handleUnpair()
}
