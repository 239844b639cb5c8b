/*
 * Models the kinds of content a display can show as a sealed hierarchy for kotlinx.serialization,
 * where each subclass's SerialName tags its type in the encoded form. The base class exposes
 * playlist and asset identifiers that are null by default, and subclasses override them through
 * constructor properties. Transient fields are left out of encoding and take their default values
 * when decoded.
 */
package com.velsavan.vision.core.model

import kotlin.random.Random
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
sealed class DisplayContent {
    /**
     * Splash keeps all three as null; YouTube overrides only the two playlist ids, so its assetId
     * stays null.
     */
    open val playlistItemId: String? get() = null
    open val playlistItemDatabaseId: Int? get() = null
    open val assetId: String? get() = null

    /**
     * Because showLoading is transient, a decoded Splash always has it set to true.
     */
    @Serializable
    @SerialName("splash")
    data class Splash(
        @Transient val showLoading: Boolean = true
        // showLoading indicates whether to show loading indicator
    ) : DisplayContent()

    /**
     * playbackId is transient and random, so each construction or decode gets a new value, and
     * otherwise identical items compare unequal; copy() keeps the existing value.
     */
    @Serializable
    @SerialName("image")
    data class Image(
        val url: String,
        val duration: Int? = null,
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        override val assetId: String? = null,
        @Transient val playbackId: Long = Random.nextLong()
    ) : DisplayContent()

    @Serializable
    @SerialName("video")
    data class Video(
        val url: String,
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        override val assetId: String? = null,
        @Transient val playbackId: Long = Random.nextLong()
    ) : DisplayContent()

    @Serializable
    @SerialName("web")
    data class Web(
        val url: String,
        val duration: Int? = null,
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        override val assetId: String? = null,
        @Transient val playbackId: Long = Random.nextLong()
    ) : DisplayContent()

    /**
     * Unlike the other durations, this one has no default, so encoded input must include it.
     */
    @Serializable
    @SerialName("youtube")
    data class YouTube(
        val videoId: String,
        val startTime: Int = 0,
        val endTime: Int? = null,
        val loop: Boolean = false,
        val autoplay: Boolean = true,
        val muted: Boolean = true,
        val duration: Int,
        override val playlistItemId: String? = null,
        override val playlistItemDatabaseId: Int? = null,
        @Transient val playbackId: Long = Random.nextLong()
    ) : DisplayContent()
}
