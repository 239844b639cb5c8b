/*
 * Defines the command payloads the app decodes from JSON with kotlinx.serialization, as one sealed
 * hierarchy of six payload kinds. Each kind's @SerialName value is written to the class
 * discriminator field, which picks the subclass to decode. Most optional fields default to null or
 * a fixed value, so senders can leave keys out.
 */
package com.velsavan.vision.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class CommandPayload {

    @Serializable
    @SerialName("system")
    data class System(
        val action: String,
        val duration: Int? = null,
        val screenName: String? = null,
        val screenPublicId: String? = null,
        val groupName: String? = null,
        val groupPublicId: String? = null,
        val tenantName: String? = null,
        @SerialName("upload_url")
        val uploadUrl: String? = null,
        @SerialName("screenshot_url")
        val screenshotUrl: String? = null,
        val version: String? = null,
        @SerialName("download_url")
        val downloadUrl: String? = null,
        val mandatory: Boolean? = null,
        @SerialName("scheduled_at")
        val scheduledAt: Long? = null,
        @SerialName("display_mode")
        val displayMode: DisplayMode? = null,
        val checksum: String? = null,
    ) : CommandPayload()

    @Serializable
    @SerialName("display")
    data class Display(
        val contentType: ContentType,
        val url: String,
        val duration: Int? = null,
    ) : CommandPayload()

    @Serializable
    @SerialName("playlist")
    data class Playlist(
        val id: String,
        val blocks: List<PlaylistBlock> = emptyList(),
        val loop: Boolean = true,
        val shuffle: Boolean = false,
        val version: Int = 0,
        val overlays: List<Overlay> = emptyList(),
    ) : CommandPayload() {
        /**
         * Builds the core Playlist model, passing only id, blocks, loop, shuffle and version.
         */
        fun toPlaylist(): com.velsavan.vision.core.model.Playlist =
            com.velsavan.vision.core.model.Playlist(
                id = id,
                blocks = blocks,
                loop = loop,
                shuffle = shuffle,
                version = version,
            )
    }

    /**
     * When keys are absent, caching is enabled with up to 3 concurrent downloads and no size
     * limit.
     */
    @Serializable
    @SerialName("cache")
    data class Cache(
        val enabled: Boolean = true,
        val maxSizeBytes: Long? = null,
        val maxConcurrentDownloads: Int = 3,
        val action: CacheAction? = null,
        val url: String? = null,
    ) : CommandPayload()

    @Serializable
    @SerialName("announcement")
    data class Announcement(
        val message: String,
        val type: AnnouncementType,
        val durationMs: Long,
        val style: OverlayStyle? = null,
    ) : CommandPayload()

    /**
     * Since reason defaults to null, an empty object still decodes as an unpair command.
     */
    @Serializable
    @SerialName("unpair")
    data class Unpair(
        val reason: String? = null,
    ) : CommandPayload()
}
