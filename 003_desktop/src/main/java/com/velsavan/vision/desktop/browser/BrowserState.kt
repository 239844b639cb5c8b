package com.velsavan.vision.desktop.browser

/**
 * State of the JCEF browser
 */
sealed class BrowserState {
    data object Initializing : BrowserState()
    data object Ready : BrowserState()
    /**
     * Carries a human-readable reason; Initializing and Ready carry no data.
     */
    data class Error(val message: String) : BrowserState()
}
