package com.velsavan.vision.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect result that restores the previous uncaught exception handler.
 */
class RestoreExceptionHandler(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null previous handler clears the default handler again, as before.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
    }
}
