/*
 * Adapts a suspend callback to UnpairHandler, logging each unpair command before running it.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.display.UnpairHandler

internal class UnpairCommandHandler(
    private val handleUnpair: suspend () -> Unit
) : UnpairHandler {
    override suspend fun onUnpair(reason: String?) {
        // A null reason is logged as the text null.
        logger.info { "Received unpair command (reason: $reason), clearing state..." }
        handleUnpair()
    }
}
