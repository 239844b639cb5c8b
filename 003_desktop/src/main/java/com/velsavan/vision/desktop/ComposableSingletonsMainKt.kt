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
import androidx.compose.ui.window.ApplicationScope
import com.kdroid.composetray.menu.api.TrayMenuBuilder
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.IdentifyInfo
import com.velsavan.vision.client.display.PlaybackControlState
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.desktop.platform.DiagnosticsExporter
import java.awt.Window
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
object `ComposableSingletons$MainKt` {

    internal val `lambda$_467360827`: @Composable() (ApplicationScope.() -> Unit) = @Composable { applicationContent(this) }

    // Add uncaught exception handler; the previous handler is restored on dispose
    private fun DisposableEffectScope.uncaughtExceptionEffect(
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
        return onDispose {
            // This puts back whatever handler was present at install time, including null.
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }

    // Catches SIGINT (Ctrl+C) and SIGTERM to perform graceful shutdown with cleanup
    private fun DisposableEffectScope.shutdownHookEffect(
        cleanupDone: AtomicBoolean,
        contentCache: ContentCacheImpl,
        heartbeatServiceDelegate: MutableState<*>,
        mqttClientDelegate: MutableState<*>,
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        configManagerDelegate: MutableState<*>,
        pairingManagerDelegate: MutableState<PairingManager?>,
    ): DisposableEffectResult {
        // Install shutdown hook for cleanup (SIGINT, SIGTERM)
        val shutdownHook = Thread {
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
        // The hook is registered once per effect and is removed again in onDispose.
        Runtime.getRuntime().addShutdownHook(shutdownHook)
        return onDispose {
            // Removing the hook fails while the JVM is already shutting down
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHook) }
        }
    }

    // Another instance tried to start - show this window
    private fun Path.restoreWindow(windowVisibleDelegate: MutableState<Boolean>) {
        setWindowVisible(windowVisibleDelegate, true)
    }

    private fun TrayMenuBuilder.trayMenu(
        playbackState: PlaybackControlState,
        windowVisibleDelegate: MutableState<Boolean>,
        showSettingsDelegate: MutableState<Boolean>,
        commandProcessorDelegate: MutableState<CommandProcessor?>,
        thisApplication: ApplicationScope,
        cleanupDone: AtomicBoolean,
        contentCache: ContentCacheImpl,
        heartbeatServiceDelegate: MutableState<*>,
        mqttClientDelegate: MutableState<*>,
        playbackTrackerDelegate: MutableState<PlaybackTracker?>,
        configManagerDelegate: MutableState<*>,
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
            getCommandProcessor(commandProcessorDelegate)?.stopPlayback()
        }
        Divider()
        Item("Exit", icon = Icons.AutoMirrored.Filled.ExitToApp) {
            performShutdown(
                thisApplication,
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

    private fun showPopupAt(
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

    private fun restartPairing(
        applicationScope: CoroutineScope,
        pairingManagerDelegate: MutableState<PairingManager?>,
    ) {
        // Any running pairing is cancelled before a new one starts. If no manager is set, both
        // calls are skipped.
        getPairingManager(pairingManagerDelegate)?.cancelPairing()
        getPairingManager(pairingManagerDelegate)?.startPairing(applicationScope)
    }

    private fun onVideoEnded(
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
            logger.info { "Main: onVideoEnded callback invoked (duration=${durationSeconds}s)" }
            // The tracker records the ended video first. The controls are then cleared, and only
            // after that is the processor told, so it never sees the old controls.
            getPlaybackTracker(playbackTrackerDelegate)?.onVideoEnded(durationSeconds)
            setCurrentVideoControls(currentVideoControlsDelegate, null)
            processor.onVideoEnded()
            logger.info { "Main: onVideoEnded callback completed" }
        }
    }

    private fun onVideoControlsChanged(
        currentVideoControlsDelegate: MutableState<VideoPlayerControls?>,
        controls: VideoPlayerControls?,
    ) {
        setCurrentVideoControls(currentVideoControlsDelegate, controls)
    }

    private fun onAlwaysOnTopChanged(alwaysOnTopDelegate: MutableState<Boolean>, alwaysOnTop: Boolean) {
        setAlwaysOnTop(alwaysOnTopDelegate, alwaysOnTop)
    }

    private fun onDisplayModeChanged(displayModeDelegate: MutableState<DisplayMode>, mode: DisplayMode) {
        setDisplayMode(displayModeDelegate, mode)
    }

    private fun moveWindow(currentWindowDelegate: MutableState<Window?>, x: Int, y: Int) {
        // Before a window has been stored this does nothing, and the same applies to resizeWindow.
        getCurrentWindow(currentWindowDelegate)?.setLocation(x, y)
    }

    private fun resizeWindow(currentWindowDelegate: MutableState<Window?>, width: Int, height: Int) {
        getCurrentWindow(currentWindowDelegate)?.setSize(width, height)
    }

    private fun getIdentifyInfo(identifyInfoDelegate: State<IdentifyInfo?>): IdentifyInfo? {
        // The property delegate reads the state's current value on each call.
        val identifyInfo by identifyInfoDelegate
        return identifyInfo
    }
}
