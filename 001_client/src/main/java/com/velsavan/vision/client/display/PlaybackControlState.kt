/*
 * Names four playback states; their ordinals follow declaration order, with PLAYING first.
 */
package com.velsavan.vision.client.display

enum class PlaybackControlState {
    PLAYING, PAUSED, STOPPED, IDLE
}
