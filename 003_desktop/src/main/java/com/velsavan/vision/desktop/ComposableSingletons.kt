package com.velsavan.vision.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.config.ConfigManager
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.core.model.HeartbeatTrigger
import com.velsavan.vision.desktop.browser.JcefManager
import com.velsavan.vision.desktop.update.DesktopUpdateManager
import com.velsavan.vision.desktop.video.VlcjManager
import java.awt.Window
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

/**
 * Accessors for MutableState-backed values. Each setter writes .value, so Compose readers of that
 * state are recomposed. Each getter returns null until the matching setter has run.
 */
object `ComposableSingletons$MainKt` {
    internal fun setCommandProcessor(
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        processor: CommandProcessor,
    ) {
        commandProcessorDelegate.value = processor
    }

    private fun getConfigManager(configManagerDelegate: MutableState<ConfigManager?>): ConfigManager? {
        return configManagerDelegate.value
    }

    internal fun setConfigManager(
        configManagerDelegate: MutableState<ConfigManager?>,
        manager: ConfigManager,
    ) {
        configManagerDelegate.value = manager
    }

    private fun getPlaybackTracker(playbackTrackerDelegate: MutableState<PlaybackTracker?>): PlaybackTracker? {
        return playbackTrackerDelegate.value
    }

    internal fun setPlaybackTracker(
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        tracker: PlaybackTracker,
    ) {
        playbackTrackerDelegate.value = tracker
    }

    private fun getUpdateManager(updateManagerDelegate: MutableState<DesktopUpdateManager?>): DesktopUpdateManager? {
        return updateManagerDelegate.value
    }

    internal fun setUpdateManager(
        updateManagerDelegate: MutableState<DesktopUpdateManager?>,
        manager: DesktopUpdateManager,
    ) {
        updateManagerDelegate.value = manager
    }

    private fun getLastHeartbeat(lastHeartbeatDelegate: MutableState<Long?>): Long? {
        return lastHeartbeatDelegate.value
    }

    /**
     * Takes a nullable value, so the stored heartbeat can be cleared back to null.
     */
    private fun setLastHeartbeat(
        lastHeartbeatDelegate: MutableState<Long?>,
        lastHeartbeat: Long?,
    ) {
        lastHeartbeatDelegate.value = lastHeartbeat
    }

    internal fun getCurrentWindow(currentWindowDelegate: MutableState<Window?>): Window? {
        return currentWindowDelegate.value
    }

    private fun setCurrentWindow(
        currentWindowDelegate: MutableState<Window?>,
        window: Window,
    ) {
        currentWindowDelegate.value = window
    }

    internal fun getCurrentVideoControls(currentVideoControlsDelegate: MutableState<VideoPlayerControls?>): VideoPlayerControls? {
        return currentVideoControlsDelegate.value
    }

    private fun setCurrentVideoControls(
        currentVideoControlsDelegate: MutableState<VideoPlayerControls?>,
        controls: VideoPlayerControls,
    ) {
        currentVideoControlsDelegate.value = controls
    }

    internal fun getPairingManager(pairingManagerDelegate: MutableState<PairingManager?>): PairingManager? {
        return pairingManagerDelegate.value
    }

    internal fun setPairingManager(
        pairingManagerDelegate: MutableState<PairingManager?>,
        manager: PairingManager,
    ) {
        pairingManagerDelegate.value = manager
    }

    /**
     * Shuts down services at most once. Each step has its own try, so one failure never skips the
     * steps after it. A delegate that is still null makes its step a no-op.
     */
    private fun performCleanup(
        cleanupDone: AtomicBoolean,
        contentCache: ContentCacheImpl,
        heartbeatServiceDelegate: MutableState<HeartbeatService?>,
        mqttClientDelegate: MutableState<MqttClient?>,
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        configManagerDelegate: MutableState<ConfigManager?>,
        pairingManagerDelegate: MutableState<PairingManager?>,
    ) {
        // Only the first caller gets past this guard. Later or concurrent callers return at once,
        // even while the first cleanup is still running, so they do not wait for it to finish.
        if (!cleanupDone.compareAndSet(false, true)) return

        logger.info { "Performing cleanup..." }

        // Run all network operations in a blocking coroutine
        // This ensures they complete before the JVM exits
        runBlocking {
            // Save cache index
            try {
                logger.info { "Saving cache index..." }
                // The cache index is saved first, so it is kept even if the network steps below
                // hang or fail.
                contentCache.saveIndex()
                logger.info { "Cache index saved" }
            } catch (e: Exception) {
                logger.warn { "Failed to save cache index: ${e.message}" }
            }

            // Publish shutdown heartbeat
            try {
                // This runs before the MQTT disconnect and before the heartbeat service is
                // stopped, so both are still up when the shutdown event is sent.
                getHeartbeatService(heartbeatServiceDelegate)?.publishEventHeartbeat(HeartbeatTrigger.SHUTDOWN)
                logger.info { "Shutdown heartbeat published" }
            } catch (e: Exception) {
                logger.warn { "Failed to publish shutdown heartbeat: ${e.message}" }
            }

            // Disconnect MQTT client
            try {
                // The disconnect runs inside runBlocking, so this thread waits for it before the
                // synchronous stops below begin.
                getMqttClient(mqttClientDelegate)?.disconnect()
                logger.info { "MQTT client disconnected" }
            } catch (e: Exception) {
                logger.warn { "Failed to disconnect MQTT client: ${e.message}" }
            }
        }

        // Non-network cleanup can be synchronous
        try { getPlaybackTracker(playbackTrackerDelegate)?.stop() } catch (_: Exception) {}
        try { getCommandProcessor(commandProcessorDelegate)?.stop() } catch (_: Exception) {}
        try { getConfigManager(configManagerDelegate)?.stop() } catch (_: Exception) {}
        // The heartbeat service is stopped only here, after its SHUTDOWN event was attempted
        // inside runBlocking.
        try { getHeartbeatService(heartbeatServiceDelegate)?.stop() } catch (_: Exception) {}
        try { getPairingManager(pairingManagerDelegate)?.cancelPairing() } catch (_: Exception) {}
        // Native players and the browser are disposed last, after every service that might still
        // be using them has been stopped.
        try { VlcjManager.dispose() } catch (_: Exception) {}
        try { JcefManager.dispose() } catch (_: Exception) {}

        logger.info { "Cleanup complete" }
    }

    private fun performShutdown(
        applicationScope: ApplicationScope,
        cleanupDone: AtomicBoolean,
        contentCache: ContentCacheImpl,
        heartbeatServiceDelegate: MutableState<HeartbeatService?>,
        mqttClientDelegate: MutableState<MqttClient?>,
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        configManagerDelegate: MutableState<ConfigManager?>,
        pairingManagerDelegate: MutableState<PairingManager?>,
    ) {
        // Cleanup runs fully before exitApplication. If cleanup already ran elsewhere, the guard
        // skips it and the exit still happens.
        performCleanup(cleanupDone, contentCache, heartbeatServiceDelegate, mqttClientDelegate, playbackTrackerDelegate, commandProcessorDelegate, configManagerDelegate, pairingManagerDelegate)
        // Actually exit the application
        applicationScope.exitApplication()
    }

    private fun getPopupVisible(popupVisibleDelegate: MutableState<Boolean>): Boolean {
        return popupVisibleDelegate.value
    }

    private fun setPopupVisible(
        popupVisibleDelegate: MutableState<Boolean>,
        visible: Boolean,
    ) {
        popupVisibleDelegate.value = visible
    }

    private fun getPopupX(popupXDelegate: MutableState<Int>): Int {
        return popupXDelegate.value
    }

    private fun setPopupX(
        popupXDelegate: MutableState<Int>,
        x: Int,
    ) {
        popupXDelegate.value = x
    }

    private fun getPopupY(popupYDelegate: MutableState<Int>): Int {
        return popupYDelegate.value
    }
}
