/*
 * Glue actions for the desktop application: getters and setters over Compose state holders, the
 * one cleanup path shared by the tray Exit item and the JVM shutdown hook, the uncaught-exception
 * and shutdown-hook effects, the tray menu, and small window and video callbacks. Callers own the
 * holders and pass them in. The only shared state is in those holders and the cleanupDone flag.
 * Cleanup runs its network steps inside runBlocking first, then stops services synchronously, then
 * disposes the native player and browser managers. Every service is looked up through a nullable
 * holder at call time, so an action that runs before startup has filled a holder does nothing.
 */
package com.velsavan.vision.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.ApplicationScope
import com.kdroid.composetray.menu.api.TrayMenuBuilder
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.config.ConfigManager
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.IdentifyInfo
import com.velsavan.vision.client.display.PlaybackControlState
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.HeartbeatTrigger
import com.velsavan.vision.desktop.browser.JcefManager
import com.velsavan.vision.desktop.platform.DiagnosticsExporter
import com.velsavan.vision.desktop.update.DesktopUpdateManager
import com.velsavan.vision.desktop.video.VlcjManager
import java.awt.Window
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Accessors for MutableState-backed values. Each setter writes .value, so Compose readers of that
 * state are recomposed. Each getter returns null until the matching setter has run.
 */
object MainActions {

    /**
     * Composable root content; it only calls mainApplication with MainApplication as receiver, so
     * the UI tree itself is defined there.
     */
    internal val applicationContent: @Composable ApplicationScope.() -> Unit = @Composable { with(MainApplication) { mainApplication() } }

    /**
     * The processor is non-null, so this setter cannot clear the holder. Once it has run, the tray
     * playback items and cleanup reach this processor.
     */
    internal fun setCommandProcessor(
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        processor: CommandProcessor,
    ) {
        commandProcessorDelegate.value = processor
    }

    /**
     * Private; only cleanup reads the config manager through it.
     */
    private fun getConfigManager(configManagerDelegate: MutableState<ConfigManager?>): ConfigManager? {
        return configManagerDelegate.value
    }

    /**
     * Once set, the manager is stopped during cleanup.
     */
    internal fun setConfigManager(
        configManagerDelegate: MutableState<ConfigManager?>,
        manager: ConfigManager,
    ) {
        configManagerDelegate.value = manager
    }

    /**
     * Read at call time by cleanup and onVideoEnded, so a tracker set after startup is still
     * found.
     */
    private fun getPlaybackTracker(playbackTrackerDelegate: MutableState<PlaybackTracker?>): PlaybackTracker? {
        return playbackTrackerDelegate.value
    }

    /**
     * Once set, ended videos report their durations to this tracker, and cleanup stops it.
     */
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
    internal fun setLastHeartbeat(
        lastHeartbeatDelegate: MutableState<Long?>,
        lastHeartbeat: Long?,
    ) {
        lastHeartbeatDelegate.value = lastHeartbeat
    }

    /**
     * Read by moveWindow and resizeWindow, which skip their work while this returns null.
     */
    internal fun getCurrentWindow(currentWindowDelegate: MutableState<Window?>): Window? {
        return currentWindowDelegate.value
    }

    /**
     * Non-null parameter, so the window holder is never cleared through this setter.
     */
    internal fun setCurrentWindow(
        currentWindowDelegate: MutableState<Window?>,
        window: Window,
    ) {
        currentWindowDelegate.value = window
    }

    /**
     * Internal, unlike its setter, so other code can read the controls but changes them only
     * through onVideoControlsChanged or onVideoEnded.
     */
    internal fun getCurrentVideoControls(currentVideoControlsDelegate: MutableState<VideoPlayerControls?>): VideoPlayerControls? {
        return currentVideoControlsDelegate.value
    }

    /**
     * Takes a nullable value: onVideoEnded clears the controls with null, and
     * onVideoControlsChanged passes on whatever the player reports.
     */
    private fun setCurrentVideoControls(
        currentVideoControlsDelegate: MutableState<VideoPlayerControls?>,
        controls: VideoPlayerControls?,
    ) {
        currentVideoControlsDelegate.value = controls
    }

    internal fun getPairingManager(pairingManagerDelegate: MutableState<PairingManager?>): PairingManager? {
        return pairingManagerDelegate.value
    }

    /**
     * restartPairing and cleanup look the manager up at call time, so they act on the one set
     * last.
     */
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

        // The guard is already set by now, so even if a step below fails, cleanup counts as done
        // and will not run again.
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
                // Only the message is logged, and cleanup goes on to the heartbeat step.
                logger.warn { "Failed to save cache index: ${e.message}" }
            }

            // Publish shutdown heartbeat
            try {
                // This runs before the MQTT disconnect and before the heartbeat service is
                // stopped, so both are still up when the shutdown event is sent.
                getHeartbeatService(heartbeatServiceDelegate)?.publishEventHeartbeat(HeartbeatTrigger.SHUTDOWN)
                // This is also logged when no heartbeat service was set, because the safe call
                // then returns without publishing.
                logger.info { "Shutdown heartbeat published" }
            } catch (e: Exception) {
                logger.warn { "Failed to publish shutdown heartbeat: ${e.message}" }
            }

            // Disconnect MQTT client
            try {
                // The disconnect runs inside runBlocking, so this thread waits for it before the
                // synchronous stops below begin.
                getMqttClient(mqttClientDelegate)?.disconnect()
                // Likewise logged when no MQTT client was set.
                logger.info { "MQTT client disconnected" }
            } catch (e: Exception) {
                logger.warn { "Failed to disconnect MQTT client: ${e.message}" }
            }
        }

        // Non-network cleanup can be synchronous
        try { getPlaybackTracker(playbackTrackerDelegate)?.stop() } catch (_: Exception) {}
        // These synchronous stops swallow failures without logging, unlike the network steps
        // above.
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

        // Reached even when steps failed, because each step catches its own Exception.
        logger.info { "Cleanup complete" }
    }

    /**
     * The caller blocks until the whole cleanup finishes, including its network steps inside
     * runBlocking.
     */
    internal fun performShutdown(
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

    /**
     * Only showPopupAt sets this, and always to true.
     */
    private fun setPopupVisible(
        popupVisibleDelegate: MutableState<Boolean>,
        visible: Boolean,
    ) {
        popupVisibleDelegate.value = visible
    }

    private fun getPopupX(popupXDelegate: MutableState<Int>): Int {
        return popupXDelegate.value
    }

    /**
     * Paired with setPopupY; showPopupAt writes both before showing the popup.
     */
    private fun setPopupX(
        popupXDelegate: MutableState<Int>,
        x: Int,
    ) {
        popupXDelegate.value = x
    }

    private fun getPopupY(popupYDelegate: MutableState<Int>): Int {
        return popupYDelegate.value
    }

    // Add uncaught exception handler; the previous handler is restored on dispose
    internal fun DisposableEffectScope.uncaughtExceptionEffect(
        performanceCollector: PerformanceCollector,
    ): DisposableEffectResult {
        // The handler that was installed before this effect is kept so that it can be chained to
        // and restored later.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The error is logged and counted before the previous handler is called, so both still
        // happen if the previous handler throws or ends the process.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            logger.error(throwable) { "Uncaught exception on thread ${thread.name}" }
            performanceCollector.recordError()
            // When no handler was installed before, the exception is only logged and counted here.
            previousHandler?.uncaughtException(thread, throwable)
        }
        // This puts back whatever handler was present at install time, including null.
        return RestoreExceptionHandler(previousHandler)
    }

    // Catches SIGINT (Ctrl+C) and SIGTERM to perform graceful shutdown with cleanup
    internal fun DisposableEffectScope.shutdownHookEffect(
        cleanupDone: AtomicBoolean,
        contentCache: ContentCacheImpl,
        heartbeatServiceDelegate: MutableState<HeartbeatService?>,
        mqttClientDelegate: MutableState<MqttClient?>,
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        configManagerDelegate: MutableState<ConfigManager?>,
        pairingManagerDelegate: MutableState<PairingManager?>,
    ): DisposableEffectResult {
        // Install shutdown hook for cleanup (SIGINT, SIGTERM)
        val shutdownHook = Thread {
            // The JVM waits for shutdown hooks, so the blocking network steps of cleanup delay
            // process exit until they finish.
            logger.info { "Shutdown hook triggered (SIGINT/SIGTERM)" }
            // The same cleanupDone flag is passed to the Exit item's shutdown path, so both routes
            // share one flag.
            performCleanup(
                cleanupDone,
                contentCache,
                heartbeatServiceDelegate,
                mqttClientDelegate,
                playbackTrackerDelegate,
                commandProcessorDelegate,
                configManagerDelegate,
                pairingManagerDelegate
            )
        }
        // The hook is registered once per effect and is removed again when the effect is disposed.
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        // Removing the hook fails while the JVM is already shutting down
        return ShutdownHookRemover(shutdownHook)
    }

    // Another instance tried to start - show this window
    internal fun Path.restoreWindow(windowVisibleDelegate: MutableState<Boolean>) {
        // Only the visibility holder changes here; whatever observes that state brings the window
        // back.
        setWindowVisible(windowVisibleDelegate, true)
    }

    /**
     * The isEnabled flags are computed from the playbackState passed in, so they match the state
     * when the menu was built, not when an item is clicked.
     */
    internal fun TrayMenuBuilder.trayMenu(
        playbackState: PlaybackControlState,
        windowVisibleDelegate: MutableState<Boolean>,
        showSettingsDelegate: MutableState<Boolean>,
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        applicationScope: ApplicationScope,
        cleanupDone: AtomicBoolean,
        contentCache: ContentCacheImpl,
        heartbeatServiceDelegate: MutableState<HeartbeatService?>,
        mqttClientDelegate: MutableState<MqttClient?>,
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        configManagerDelegate: MutableState<ConfigManager?>,
        pairingManagerDelegate: MutableState<PairingManager?>,
    ) {
        Item("Show", icon = Icons.Default.Visibility) {
            setWindowVisible(windowVisibleDelegate, true)
        }
        Item("Open Logs", icon = Icons.Default.FolderOpen) {
            DiagnosticsExporter.openLogsFolder()
        }
        Item("Settings", icon = Icons.Default.Settings) {
            // The settings flag is set before the window is shown, so the window opens with
            // settings requested.
            setShowSettings(showSettingsDelegate, true)
            setWindowVisible(windowVisibleDelegate, true)
        }
        Divider()
        // Resume is offered from PAUSED or STOPPED, Pause only from PLAYING, and Previous, Next
        // and Stop from PLAYING or PAUSED.
        Item(
            "Resume",
            icon = Icons.Default.PlayArrow,
            isEnabled = playbackState == PlaybackControlState.PAUSED || playbackState == PlaybackControlState.STOPPED
        ) {
            // Before a command processor exists, the safe call makes this click do nothing. The
            // same holds for the other playback items.
            getCommandProcessor(commandProcessorDelegate)?.resume()
        }
        Item(
            "Pause",
            icon = Icons.Default.Pause,
            isEnabled = playbackState == PlaybackControlState.PLAYING
        ) {
            getCommandProcessor(commandProcessorDelegate)?.pause()
        }
        Item(
            "Previous",
            icon = Icons.Default.SkipPrevious,
            isEnabled = playbackState == PlaybackControlState.PLAYING || playbackState == PlaybackControlState.PAUSED
        ) {
            getCommandProcessor(commandProcessorDelegate)?.previous()
        }
        Item(
            "Next",
            icon = Icons.Default.SkipNext,
            isEnabled = playbackState == PlaybackControlState.PLAYING || playbackState == PlaybackControlState.PAUSED
        ) {
            getCommandProcessor(commandProcessorDelegate)?.next()
        }
        Item(
            "Stop",
            icon = Icons.Default.Stop,
            isEnabled = playbackState == PlaybackControlState.PLAYING || playbackState == PlaybackControlState.PAUSED
        ) {
            // stopPlayback halts playback only. The processor's stop is the service shutdown that
            // cleanup calls.
            getCommandProcessor(commandProcessorDelegate)?.stopPlayback()
        }
        Divider()
        // Exit goes through performShutdown, so this click handler blocks until cleanup finishes
        // and then ends the application.
        Item("Exit", icon = Icons.AutoMirrored.Filled.ExitToApp) {
            performShutdown(
                applicationScope,
                cleanupDone,
                contentCache,
                heartbeatServiceDelegate,
                mqttClientDelegate,
                playbackTrackerDelegate,
                commandProcessorDelegate,
                configManagerDelegate,
                pairingManagerDelegate
            )
        }
    }

    internal fun showPopupAt(
        popupXDelegate: MutableState<Int>,
        popupYDelegate: MutableState<Int>,
        popupVisibleDelegate: MutableState<Boolean>,
        screenX: Int,
        screenY: Int,
    ) {
        // Both coordinates are stored before the popup is made visible, so it is never shown with
        // only one of them updated.
        setPopupX(popupXDelegate, screenX)
        setPopupY(popupYDelegate, screenY)
        setPopupVisible(popupVisibleDelegate, true)
    }

    /**
     * Both calls read the holder again, so they use whichever manager was set last.
     */
    internal fun restartPairing(
        applicationScope: CoroutineScope,
        pairingManagerDelegate: MutableState<PairingManager?>,
    ) {
        // Any running pairing is cancelled before a new one starts. If no manager is set, both
        // calls are skipped.
        getPairingManager(pairingManagerDelegate)?.cancelPairing()
        getPairingManager(pairingManagerDelegate)?.startPairing(applicationScope)
    }

    /**
     * Only the tracker receives the duration, converted to whole seconds; the processor is just
     * told that the video ended.
     */
    internal fun onVideoEnded(
        applicationScope: CoroutineScope,
        processor: CommandProcessor,
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        currentVideoControlsDelegate: MutableState<VideoPlayerControls?>,
        durationMs: Long,
    ) {
        // This work runs in a coroutine, so the callback returns before the tracker and processor
        // are updated.
        applicationScope.launch {
            // Integer division truncates toward zero, so 1999 ms gives 1 s and 999 ms gives 0 s.
            val durationSeconds = (durationMs / 1000).toInt()
            // Logged at the start and end of the coroutine, so a missing "completed" line shows
            // the callback stopped partway.
            logger.info { "Main: onVideoEnded callback invoked (duration=${durationSeconds}s)" }
            // The tracker records the ended video first. The controls are then cleared, and only
            // after that is the processor told, so it never sees the old controls.
            getPlaybackTracker(playbackTrackerDelegate)?.onVideoEnded(durationSeconds)
            setCurrentVideoControls(currentVideoControlsDelegate, null)
            processor.onVideoEnded()
            logger.info { "Main: onVideoEnded callback completed" }
        }
    }

    /**
     * The player's path to set or clear controls; null clears them, as onVideoEnded also does.
     */
    internal fun onVideoControlsChanged(
        currentVideoControlsDelegate: MutableState<VideoPlayerControls?>,
        controls: VideoPlayerControls?,
    ) {
        setCurrentVideoControls(currentVideoControlsDelegate, controls)
    }

    internal fun onAlwaysOnTopChanged(alwaysOnTopDelegate: MutableState<Boolean>, alwaysOnTop: Boolean) {
        // Only the holder changes here; no window call is made, and observers of the state apply
        // the flag.
        setAlwaysOnTop(alwaysOnTopDelegate, alwaysOnTop)
    }

    internal fun onDisplayModeChanged(displayModeDelegate: MutableState<DisplayMode>, mode: DisplayMode) {
        // Like onAlwaysOnTopChanged, this only records the new mode in its holder.
        setDisplayMode(displayModeDelegate, mode)
    }

    internal fun moveWindow(currentWindowDelegate: MutableState<Window?>, x: Int, y: Int) {
        // Before a window has been stored this does nothing, and the same applies to resizeWindow.
        getCurrentWindow(currentWindowDelegate)?.setLocation(x, y)
    }

    internal fun resizeWindow(currentWindowDelegate: MutableState<Window?>, width: Int, height: Int) {
        getCurrentWindow(currentWindowDelegate)?.setSize(width, height)
    }

    /**
     * Takes a read-only State, so this function can read the identify info but never change it.
     */
    internal fun getIdentifyInfo(identifyInfoDelegate: State<IdentifyInfo?>): IdentifyInfo? {
        // The property delegate reads the state's current value on each call.
        val identifyInfo by identifyInfoDelegate
        return identifyInfo
    }
}
