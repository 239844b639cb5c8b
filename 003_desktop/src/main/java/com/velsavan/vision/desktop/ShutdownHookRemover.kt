package com.velsavan.vision.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that removes the shutdown hook when disposed.
 */
class ShutdownHookRemover(
    private val shutdownHook: Thread,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // This throws IllegalStateException once JVM shutdown has begun; the hook then runs
            // regardless.
            Runtime.getRuntime().removeShutdownHook(shutdownHook)
        } catch (_: IllegalStateException) {
            // Already running shutdown, ignore
        }
    }
}
