/*
 * Builds the Compose tree of the main window. A Material theme wraps a black, full-size surface,
 * which holds a box that picks the screen from the app state. Loading shows a splash, and Pairing
 * follows the pairing manager's state flow. Playing shows the player once both a command processor
 * and an MQTT client exist, with identify and settings drawn over it. Callbacks pass user actions
 * to MainActions helpers or launch suspend work in the application scope. The same code also draws
 * the overlay window, including a debug preview, and provides thin get and set helpers over the
 * shared MutableState holders that every level reads.
 */
package com.velsavan.vision.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.WindowState
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.pairing.PairingState
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.client.ui.IdentifyOverlay
import com.velsavan.vision.client.ui.overlay.OverlayRenderer
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.OverlayStyle
import com.velsavan.vision.desktop.MainActions.getIdentifyInfo
import com.velsavan.vision.desktop.MainActions.moveWindow
import com.velsavan.vision.desktop.MainActions.onAlwaysOnTopChanged
import com.velsavan.vision.desktop.MainActions.onDisplayModeChanged
import com.velsavan.vision.desktop.MainActions.onVideoControlsChanged
import com.velsavan.vision.desktop.MainActions.onVideoEnded
import com.velsavan.vision.desktop.MainActions.resizeWindow
import com.velsavan.vision.desktop.MainActions.restartPairing
import com.velsavan.vision.desktop.ui.PairingScreen
import com.velsavan.vision.desktop.ui.PlayerScreen
import com.velsavan.vision.desktop.ui.SettingsScreen
import com.velsavan.vision.desktop.ui.SplashScreen
import com.velsavan.vision.desktop.ui.UpdateOverlay
import com.velsavan.vision.desktop.update.DesktopUpdateManager
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Wraps the window in MaterialTheme so the Material3 components further down pick up its colors
 * and typography.
 */
@Composable
internal fun MainTheme(
    applicationScope: CoroutineScope,
    fingerprintStorage: FingerprintStorage,
    windowState: WindowState,
    handleUnpair: suspend () -> Unit,
    appState: MutableState<AppState>,
    pairingManager: MutableState<PairingManager?>,
    commandProcessor: MutableState<CommandProcessor?>,
    mqttClient: MutableState<MqttClient?>,
    displayMode: MutableState<DisplayMode>,
    showSettings: MutableState<Boolean>,
    playbackTracker: MutableState<PlaybackTracker?>,
    currentVideoControls: MutableState<VideoPlayerControls?>,
    lastHeartbeat: MutableState<Long?>,
    alwaysOnTop: MutableState<Boolean>,
    currentWindow: MutableState<Window?>,
    updateManager: MutableState<DesktopUpdateManager?>
) { MaterialTheme { MainWindowSurface(applicationScope, fingerprintStorage, windowState, handleUnpair, appState, pairingManager, commandProcessor, mqttClient, displayMode, showSettings, playbackTracker, currentVideoControls, lastHeartbeat, alwaysOnTop, currentWindow, updateManager) } }

/**
 * Fills the whole window with a black background, so any area not covered by content stays black.
 */
@Composable
private fun MainWindowSurface(
    applicationScope: CoroutineScope,
    fingerprintStorage: FingerprintStorage,
    windowState: WindowState,
    handleUnpair: suspend () -> Unit,
    appState: MutableState<AppState>,
    pairingManager: MutableState<PairingManager?>,
    commandProcessor: MutableState<CommandProcessor?>,
    mqttClient: MutableState<MqttClient?>,
    displayMode: MutableState<DisplayMode>,
    showSettings: MutableState<Boolean>,
    playbackTracker: MutableState<PlaybackTracker?>,
    currentVideoControls: MutableState<VideoPlayerControls?>,
    lastHeartbeat: MutableState<Long?>,
    alwaysOnTop: MutableState<Boolean>,
    currentWindow: MutableState<Window?>,
    updateManager: MutableState<DesktopUpdateManager?>
) { Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) { MainWindowContent(applicationScope, fingerprintStorage, windowState, handleUnpair, appState, pairingManager, commandProcessor, mqttClient, displayMode, showSettings, playbackTracker, currentVideoControls, lastHeartbeat, alwaysOnTop, currentWindow, updateManager) } }

/**
 * Exactly one of splash, pairing or player content renders at a time; the settings screen opens
 * over the player, and the update overlay sits above everything.
 */
@Composable
private fun MainWindowContent(
    applicationScope: CoroutineScope,
    fingerprintStorage: FingerprintStorage,
    windowState: WindowState,
    handleUnpair: suspend () -> Unit,
    appStateDelegate: MutableState<AppState>,
    pairingManagerDelegate: MutableState<PairingManager?>,
    commandProcessorDelegate: MutableState<CommandProcessor?>,
    mqttClientDelegate: MutableState<MqttClient?>,
    displayModeDelegate: MutableState<DisplayMode>,
    showSettingsDelegate: MutableState<Boolean>,
    playbackTrackerDelegate: MutableState<PlaybackTracker?>,
    currentVideoControlsDelegate: MutableState<VideoPlayerControls?>,
    lastHeartbeatDelegate: MutableState<Long?>,
    alwaysOnTopDelegate: MutableState<Boolean>,
    currentWindowDelegate: MutableState<Window?>,
    updateManagerDelegate: MutableState<DesktopUpdateManager?>
) {
    // Each `by` delegate reads .value on access, so reading these here subscribes this composable
    // to those states. showSettings is a var so that onClose can write it back.
    val appState by appStateDelegate
    val pairingManager by pairingManagerDelegate
    val commandProcessor by commandProcessorDelegate
    val mqttClient by mqttClientDelegate
    val displayMode by displayModeDelegate
    var showSettings by showSettingsDelegate
    val lastHeartbeat by lastHeartbeatDelegate
    val alwaysOnTop by alwaysOnTopDelegate
    val updateManager by updateManagerDelegate

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Exactly one of splash, pairing or player content renders at a time. The update overlay
        // sits outside this when.
        when (val state = appState) {
            is AppState.Loading -> {
                SplashScreen()
            }

            is AppState.Pairing -> {
                // Single-slot pairing state: show whatever the latest emission is.
                val pairingState = pairingManager?.state?.collectAsState()?.value
                    ?: PairingState.Idle

                // This branch never writes appState. onRetry only restarts pairing through the
                // shared holder, so leaving Pairing depends on code that calls setAppState.
                PairingScreen(
                    state = pairingState,
                    onRetry = {
                        // The current manager is cancelled and started again.
                        restartPairing(applicationScope, pairingManagerDelegate)
                    },
                )
            }

            is AppState.Playing -> {
                // The player renders only once both the processor and the client exist. Until
                // then, Playing shows just the settings overlay, if it is open.
                val processor = commandProcessor
                // The delegated values are copied into locals because Kotlin cannot smart-cast
                // delegated properties; the locals become non-null in the check below.
                val client = mqttClient
                if (processor != null && client != null) {
                    // Collect requested display mode changes
                    LaunchedEffect(processor) {
                        // Keyed on the processor, so collection restarts if the processor instance
                        // changes.
                        processor.requestedDisplayMode.collect(DisplayModeCollector(displayModeDelegate))
                    }

                    // Collected as state, so the identify overlay appears and disappears as
                    // identifyState changes. A null result from getIdentifyInfo means no identify
                    // overlay and leaves the player visible.
                    val identifyInfo = getIdentifyInfo(processor.identifyState.collectAsState())
                    // Stacks the player and the identify overlay in draw order, where later
                    // children draw on top.
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Player screen (hidden when identify/settings active)
                        val contentVisible = identifyInfo == null && !showSettings
                        // The player stays composed while identify or settings are shown. It is
                        // only told it is not visible, rather than being removed.
                        PlayerScreen(
                            displayState = processor.displayState,
                            connectionState = client.state,
                            currentTransition = processor.currentTransition,
                            contentVisible = contentVisible,
                            onVideoEnded = { durationMs ->
                                onVideoEnded(applicationScope, processor, playbackTrackerDelegate, currentVideoControlsDelegate, durationMs)
                            },
                            onVideoPlayerReady = { controls ->
                                onVideoControlsChanged(currentVideoControlsDelegate, controls)
                            },
                            onYouTubeUserPaused = {
                                applicationScope.launch { PauseVideoAction(processor)() }
                            },
                            onYouTubeUserResumed = {
                                applicationScope.launch { resumeVideo(processor) }
                            },
                        )

                        // Identify overlay (renders above player, below settings)
                        if (identifyInfo != null) {
                            IdentifyOverlay(info = identifyInfo)
                        }
                    }
                }

                // Settings overlay
                if (showSettings) {
                    // Falls back to Disconnected when no client has been created yet.
                    val connectionState = mqttClient?.state?.collectAsState()?.value
                        ?: ConnectionState.Disconnected
                    // state is the when subject already smart-cast to AppState.Playing, which is
                    // why credentials can be read without a cast.
                    val credentials = state.credentials

                    // Drawn after the player box, so it sits above both the player and the
                    // identify overlay.
                    SettingsScreen(
                        credentials = credentials,
                        connectionState = connectionState,
                        lastHeartbeatTime = lastHeartbeat,
                        brokerUrl = EnvironmentConfig.mqttBrokerUrl,
                        appVersion = BuildConfig.APP_VERSION,
                        machineFingerprint = fingerprintStorage.getOrCreateFingerprint(),
                        alwaysOnTop = alwaysOnTop,
                        onAlwaysOnTopChange = { newValue ->
                            onAlwaysOnTopChanged(alwaysOnTopDelegate, newValue)
                        },
                        displayMode = displayMode,
                        onDisplayModeChange = { newMode ->
                            onDisplayModeChanged(displayModeDelegate, newMode)
                        },
                        windowPosition = windowState.position,
                        windowSize = windowState.size,
                        onWindowMove = { x, y ->
                            moveWindow(currentWindowDelegate, x, y)
                        },
                        onWindowResize = { width, height ->
                            resizeWindow(currentWindowDelegate, width, height)
                        },
                        onUnpair = {
                            applicationScope.launch {
                                // Runs in applicationScope, so unpair is not cancelled when the
                                // settings screen leaves composition.
                                handleUnpair()
                            }
                        },
                        onClose = {
                            showSettings = false
                        },
                    )
                }
            }
        }

        // Update overlay (on top of everything)
        val currentUpdateState = updateManager?.state?.collectAsState()?.value
        // Placed last in the outer Box so it draws over every screen. A null state means no
        // overlay.
        if (currentUpdateState != null) {
            // Each new emission from the update manager's flow recomposes the overlay with the
            // latest state.
            UpdateOverlay(updateState = currentUpdateState)
        }
    }
}

/**
 * Draws inside the separate overlay window opened by MainWindow. It takes the displayMode holder
 * rather than its value, so the debug text reads the current mode when it recomposes.
 */
@Composable
internal fun OverlayContent(
    activeOverlay: Overlay?,
    debugStyle: OverlayStyle?,
    displayMode: MutableState<DisplayMode>
) {
    // A real overlay always wins over the debug preview, and when both are null nothing is drawn.
    when {
        activeOverlay != null -> {
            OverlayRenderer(overlay = activeOverlay)
        }
        // With no real overlay, a debug style builds a PERSISTENT test overlay whose text names
        // the mode. The mode name is lowercased and its first letter raised, so a name like
        // FOO_BAR becomes Foo_bar.
        debugStyle != null -> {
            // Show a preview of the overlay for debugging
            val modePrefix = getDisplayMode(displayMode).name.lowercase()
                .replaceFirstChar { it.uppercase() }
            // The trailing 0 and 1 are passed by position after named arguments, which compiles
            // only while id, message, style and layer remain the first four parameters in that
            // order.
            val testOverlay = Overlay(
                id = "debug-${debugStyle.name}",
                message = when (debugStyle) {
                    // The when covers every OverlayStyle with no else branch, so adding a style
                    // will not compile until it gets a message here.
                    OverlayStyle.TOP_BANNER -> "TOP BANNER — Display: $modePrefix • Overlay system is live!"
                    // Dollar signs are escaped so the amounts print literally instead of starting
                    // string templates.
                    OverlayStyle.BOTTOM_TICKER -> "TICKER — Display: $modePrefix • Happy Hour 4–6pm • \$8 Cocktails • Jackpot: \$12,500"
                    OverlayStyle.LOWER_THIRD -> "LOWER THIRD — Display: $modePrefix • Congratulations to our \$5,000 jackpot winner!"
                    OverlayStyle.FULL_SCREEN_TAKEOVER -> "EMERGENCY — Display: $modePrefix • Please proceed to the nearest exit"
                },
                style = debugStyle,
                layer = OverlayLayer.PERSISTENT,
                0,
                1
            )
            // The id embeds the style name, giving each debug style its own id, for example
            // debug-TOP_BANNER.
            OverlayRenderer(overlay = testOverlay)
        }
    }
}

// === Getters and setters for the main window's state ===
private fun getWindowVisible(windowVisible: MutableState<Boolean>): Boolean = windowVisible.value

/**
 * These helpers only read or write .value and add no checks, so null, repeated or out-of-order
 * values go straight into the shared holder.
 */
internal fun setWindowVisible(
    windowVisible: MutableState<Boolean>,
    value: Boolean
) { windowVisible.value = value }

/**
 * MainWindow calls this both as an effect key during composition and inside snapshotFlow, where
 * the .value read is what lets the flow see later changes.
 */
internal fun getAlwaysOnTop(alwaysOnTop: MutableState<Boolean>): Boolean = alwaysOnTop.value

internal fun setAlwaysOnTop(alwaysOnTop: MutableState<Boolean>, value: Boolean) {
    alwaysOnTop.value = value
}

/**
 * Read by OverlayContent for the debug text and by MainWindow as an effect key, so both react to
 * writes made through setDisplayMode.
 */
internal fun getDisplayMode(displayMode: MutableState<DisplayMode>): DisplayMode = displayMode.value

/**
 * Writing to a MutableState makes composables that read it recompose, so these setters also drive
 * UI updates.
 */
internal fun setDisplayMode(displayMode: MutableState<DisplayMode>, value: DisplayMode) {
    displayMode.value = value
}

internal fun getAppState(appState: MutableState<AppState>): AppState = appState.value

/**
 * appState chooses the branch that MainWindowContent shows, so this switches the whole screen on
 * the next recomposition.
 */
internal fun setAppState(appState: MutableState<AppState>, value: AppState) {
    appState.value = value
}

private fun getShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value

/**
 * Only raises or lowers the flag. The settings screen closes itself by writing false through its
 * onClose callback.
 */
internal fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}

/**
 * Read once per composition in MainWindow. Null here hides the debug preview, while a real active
 * overlay still shows.
 */
internal fun getDebugOverlayStyle(debugOverlayStyle: MutableState<OverlayStyle?>): OverlayStyle? = debugOverlayStyle.value

private fun setDebugOverlayStyle(debugOverlayStyle: MutableState<OverlayStyle?>, value: OverlayStyle?) {
    debugOverlayStyle.value = value
}

internal fun getMqttClient(mqttClient: MutableState<MqttClient?>): MqttClient? = mqttClient.value

/**
 * Replacing or clearing the client changes the Playing branch's null check and the connection
 * state that settings shows.
 */
internal fun setMqttClient(mqttClient: MutableState<MqttClient?>, value: MqttClient?) {
    mqttClient.value = value
}

internal fun getHeartbeatService(heartbeatService: MutableState<HeartbeatService?>): HeartbeatService? = heartbeatService.value

internal fun setHeartbeatService(heartbeatService: MutableState<HeartbeatService?>, value: HeartbeatService?) {
    heartbeatService.value = value
}

/**
 * MainWindow uses this to reach the active overlay; a null processor means no overlay is drawn
 * from it.
 */
internal fun getCommandProcessor(commandProcessor: MutableState<CommandProcessor?>): CommandProcessor? = commandProcessor.value
