/*
 * Pairs a playlist item with the optional transition used when it is shown.
 */
package com.velsavan.vision.client.playback

import com.velsavan.vision.core.model.PlaylistItem
import com.velsavan.vision.core.model.TransitionConfig

data class ActiveItem(
    val item: PlaylistItem,
    val transition: TransitionConfig? = null,
)
