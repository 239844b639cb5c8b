/*
 * Runs an endless polling loop that hands any qualifying release to DesktopUpdateManager. Each
 * pass fetches the metadata on the IO dispatcher, and UpdateChecker weighs it against the running
 * version and the manager's state. The loop then picks the windows-amd64 package. An optional
 * update holds the loop minute by minute until the local hour falls in the maintenance window. An
 * exception only skips to the next pass.
 */
package com.velsavan.vision.desktop

import com.velsavan.vision.client.update.MaintenanceWindow
import com.velsavan.vision.client.update.UpdateChecker
import com.velsavan.vision.desktop.update.DesktopUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Periodically checks the update metadata URL for new versions.
 * Runs every 15 minutes, starting 60 seconds after boot.
 *
 * If update is mandatory, downloads and installs immediately.
 * If optional, downloads and installs during 2-5 AM maintenance window.
 */
internal suspend fun CoroutineScope.updateCheckLoop(desktopUpdateManager: DesktopUpdateManager) {
    val pollingIntervalMs = 15 * 60 * 1000L // 15 minutes
    val maintenanceWindow = MaintenanceWindow(startHour = 2, endHour = 5)
    val updateMetaUrl = "${EnvironmentConfig.updateBaseUrl}/vision/latest.json"

    // The HTTP client and the Json instance are built once and reused by every poll.
    // ignoreUnknownKeys lets the metadata carry extra fields without failing decoding.
    val httpClient = java.net.http.HttpClient.newHttpClient()
    val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

    delay(60_000) // wait 60s after boot before first check

    while (isActive) {
        try {
            val update = withContext(Dispatchers.IO) {
                fetchLatestRelease(updateMetaUrl, httpClient, json)
            }

            // A null result does nothing and falls through to the normal interval.
            if (update != null) {
                val currentState = desktopUpdateManager.state.value
                if (UpdateChecker.shouldTriggerUpdate(update, BuildConfig.APP_VERSION, currentState)) {
                    logger.info { "New version available: ${update.version} (current: ${BuildConfig.APP_VERSION})" }

                    val platformMeta = update.platforms["windows-amd64"]
                    if (platformMeta != null) {
                        // For version 1.2.3 and file app.msi, this gives
                        // updateBaseUrl/vision/packages/v1.2.3/app.msi.
                        val downloadUrl = "${EnvironmentConfig.updateBaseUrl}/vision/packages/v${update.version}/${platformMeta.file}"

                        if (update.mandatory) {
                            logger.info { "Mandatory update, installing immediately" }
                            desktopUpdateManager.handleUpdateCommand(update.version, downloadUrl, true, null, platformMeta.checksum)
                        } else {
                            logger.info { "Downloading update, will install during maintenance window" }
                            while (isActive) {
                                // Reads the local wall-clock hour, 0 to 23, in the default time
                                // zone. The window is checked once a minute.
                                val hour = java.util.Calendar.getInstance()[java.util.Calendar.HOUR_OF_DAY]
                                if (maintenanceWindow.isInWindow(hour)) break
                                delay(60_000)
                            }
                            // If the scope was cancelled during the wait, the install is skipped.
                            if (isActive) {
                                desktopUpdateManager.handleUpdateCommand(update.version, downloadUrl, false, null, platformMeta.checksum)
                            }
                        }
                    } else {
                        logger.warn { "No windows-amd64 platform in latest release ${update.version}" }
                        // This wait plus continue bypasses the delay at the bottom, so the pause
                        // is one interval, not two.
                        delay(pollingIntervalMs)
                        continue
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and retried after the normal interval.
            logger.warn(e) { "Failed to check for updates" }
        }

        // Reached after an install, a no-update pass or a caught failure.
        delay(pollingIntervalMs)
    }
}
