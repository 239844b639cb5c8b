/*
 * A closed set of display states: loading, showing one content item, an error that carries a
 * message plus fallback content, and clearing.
 */
package com.velsavan.vision.client.display

import com.velsavan.vision.core.model.DisplayContent

sealed class DisplayState {
    data object Loading : DisplayState()
    data class Showing(val content: DisplayContent) : DisplayState()
    data class Error(val message: String, val fallback: DisplayContent) : DisplayState()
    data object Clearing : DisplayState()
}
