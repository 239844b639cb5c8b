/*
 * Builds each storage path the desktop app uses under one home directory taken from
 * EnvironmentConfig.
 */
package com.velsavan.vision.desktop

import java.io.File

object AppPaths {
    /**
     * Custom getters recompute on every read, so each path follows whatever EnvironmentConfig.home
     * returns at that moment.
     */
    val home: String get() = EnvironmentConfig.home
    val cache: String get() = "$home/cache"
    val credentials: String get() = "$home/credentials.enc"
    val fingerprint: String get() = "$home/fingerprint"
    val jcef: File get() = File(home, "jcef")
    val playlist: String get() = "$home/playlist.json"
    val logs: String get() = "$home/logs"
    val playbackEventsDb: String get() = "$home/playback_events.db"
    val windowState: String get() = "$home/window.json"

    fun logHomeDirectory() {
        logger.info { "Using home directory: $home (variant: ${EnvironmentConfig.variant.name})" }
    }
}
