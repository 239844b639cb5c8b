package com.velsavan.vision.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.pairing.PairingState
import com.velsavan.vision.client.pairing.StoredCredentials
import com.velsavan.vision.client.ui.IdentifyOverlay
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.desktop.ui.PairingScreen
import com.velsavan.vision.desktop.ui.PlayerScreen
import com.velsavan.vision.desktop.ui.SettingsScreen
import com.velsavan.vision.desktop.ui.SplashScreen
import com.velsavan.vision.desktop.ui.UpdateOverlay
import com.velsavan.vision.desktop.update.DesktopUpdateManager
import java.awt.Dimension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Zen Vision Digital Signage Player - Desktop Entry Point
 * 
 * Features:
 * - First boot: Shows pairing screen
 * - After pairing: Plays media with command controls
 * - Settings modal accessible from Playing screen
 * - Unpair functionality to reset and re-pair
 */

private const val APP_VERSION = "2.1.1"

/**
 * SupervisorJob keeps one failed child coroutine from cancelling the others. The scope lives for
 * the whole application.
 */
fun main() = application {
    // Application-scoped coroutine scope for long-lived services
    val applicationScope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Main) }
    val fingerprintStorage = remember { FingerprintStorage() }
    val windowState = rememberWindowState(
        width = 1280.dp,
        height = 720.dp,
    )
    
    // The scope is cancelled before exit, so long-lived services stop along with the window.
    Window(
        onCloseRequest = {
            applicationScope.cancel()
            exitApplication()
        },
        title = "Zen Vision Player",
        state = windowState,
        alwaysOnTop = false,
        undecorated = false,
        resizable = true,
    ) {
        // The window cannot be resized below 640×400.
        window.minimumSize = Dimension(640, 400)

        MainContent(
            applicationScope = applicationScope,
            fingerprintStorage = fingerprintStorage,
            windowState = windowState,
            window = window,
            initialAppState = AppState.Loading,
        )
    }
}

/**
 * Application state.
 */
sealed class AppState {
    /** Checking stored credentials. */
    data object Loading : AppState()
    /** Not paired - show pairing screen. */
    data object Pairing : AppState()
    /** Paired and playing content. */
    data class Playing(val credentials: StoredCredentials) : AppState()
}

/**
 * Main content composable.
 */
@Composable
private fun MainContent(
    applicationScope: CoroutineScope,
    fingerprintStorage: FingerprintStorage,
    windowState: WindowState,
    window: ComposeWindow,
    initialAppState: AppState,
) {
    // Starts as Loading, so the splash screen shows until the restore effect picks Playing or
    // Pairing.
    var appState by remember { mutableStateOf(initialAppState) }
    // Hold the active PairingManager so we can drive its single-slot state observation.
    var pairingManager by remember { mutableStateOf<PairingManager?>(null) }
    var commandProcessor by remember { mutableStateOf<CommandProcessor?>(null) }
    var mqttClient by remember { mutableStateOf<MqttClient?>(null) }
    var displayMode by remember { mutableStateOf(DisplayMode.WINDOWED) }
    var showSettings by remember { mutableStateOf(false) }
    var playbackTracker by remember { mutableStateOf(PlaybackTracker()) }
    var currentVideoControls by remember { mutableStateOf<VideoPlayerControls?>(null) }
    var lastHeartbeat by remember { mutableStateOf<Long?>(null) }
    var alwaysOnTop by remember { mutableStateOf(false) }
    var currentWindow by remember { mutableStateOf<ComposeWindow?>(window) }
    var updateManager by remember { mutableStateOf<DesktopUpdateManager?>(null) }

    // Clears credentials and returns to the pairing screen
    val handleUnpair: suspend () -> Unit = {
        performUnpair(
            onUnpairComplete = {
                showSettings = false
                appState = AppState.Pairing
            },
        )
    }

    // Initialize and restore session
    LaunchedEffect(Unit) {
        // Try to restore existing session
        val credentials = navigationState.getCredentials()
        // With no stored credentials, the app goes straight to pairing.
        if (credentials != null) {
            appState = AppState.Playing(credentials)
        } else {
            appState = AppState.Pairing
        }
    }
    
    // Start pairing when in Pairing state and no pairing manager exists
    LaunchedEffect(appState) {
        // The effect restarts on every appState change. The null check stops a second manager from
        // being created while one already exists. collect suspends for the manager's whole life,
        // and it ends only when appState changes and the effect is cancelled.
        if (appState is AppState.Pairing && pairingManager == null) {
            val pm = PairingManager(navigationState, applicationScope)
            pairingManager = pm

            // Collect state for navigation
            pm.state.collect { pairingState ->
                when (pairingState) {
                    is PairingState.Paired -> {
                        // Cleared before moving to Playing, so a later return to Pairing, such as
                        // after unpair, builds a fresh manager instead of reusing this one.
                        pairingManager = null  // Clean up
                        appState = AppState.Playing(pairingState.credentials)
                    }
                    is PairingState.Error -> {
                        // Keeps the error on the pairing screen for 5 seconds before the manager
                        // is dropped for another attempt.
                        delay(5000)
                        pairingManager = null  // Clean up for retry
                        appState = AppState.Pairing
                    }
                    else -> {}
                }
            }
        }
    }

    // Initialize MQTT and command processing once paired
    LaunchedEffect(appState) {
        val state = appState
        // Only the first Playing state builds the client and processor. Later Playing states reuse
        // them because commandProcessor is already non-null.
        if (state is AppState.Playing && commandProcessor == null) {
            // Built fresh here and kept in state below, so it survives recomposition.
            val processor = CommandProcessor(DesktopDisplayHandler(), FallbackSupportedInfoHandler())

            // Create MQTT client with updatable credentials
            val client = MqttClient(
                brokerUrl = EnvironmentConfig.getMqttBrokerUrl(),
                clientId = formatClientId(state.credentials.deviceId),
                navigationState = navigationState,
                credentialsState = MutableCredentialsState(state.credentials),
                scope = applicationScope,
            )

            // Set up command processor with dependencies
            processor.setDependencies(client)
            // The wiring runs both ways: the processor publishes through the client, and the
            // client hands incoming commands to the processor.
            client.commandHandler = processor

            // Both are published to state only after wiring, so the UI never sees a half-connected
            // pair.
            mqttClient = client
            commandProcessor = processor
        }
    }
    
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

                PairingScreen(
                    state = pairingState,
                    onRetry = {
                        applicationScope.launch {
                            KLogger.i("Desktop") { "User requested pairing retry" }
                            // The current manager is stopped and then cleared.
                            val oldPm = pairingManager
                            oldPm?.stop()
                            pairingManager = null
                        }
                    },
                )
            }

            is AppState.Playing -> {
                // The player renders only once both the processor and the client exist. Until
                // then, Playing shows just the settings overlay, if it is open.
                val processor = commandProcessor
                val client = mqttClient
                if (processor != null && client != null) {
                    // Collect requested display mode changes
                    LaunchedEffect(processor) {
                        // Keyed on the processor, so collection restarts if the processor instance
                        // changes.
                        processor.requestedDisplayMode.collect { mode ->
                            displayMode = mode
                        }
                    }

                    val identifyInfo by processor.identifyState.collectAsState()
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
                            onPlaybackTick = { positionMs ->
                                // Update tracker state
                                processor.displayState.value.currentItemId?.let { itemId ->
                                    playbackTracker = playbackTracker.withItemId(itemId)
                                }
                                if (positionMs != null) {
                                    // The tracker is replaced, not mutated. Each with* result must
                                    // be reassigned for Compose to see it.
                                    playbackTracker = playbackTracker.withPosition(positionMs)

                                    // Check if we should send position update
                                    if (playbackTracker.shouldSendPositionUpdate() &&
                                        processor.displayState.value.playbackState == PlaybackState.PLAYING) {
                                        // The status is captured at tick time, before the
                                        // coroutine is launched, so the publish carries the values
                                        // from this tick.
                                        val status = processor.createPlayerStatus()
                                        applicationScope.launch {
                                            // A failed publish is only logged. The exception does
                                            // not reach applicationScope.
                                            try {
                                                processor.publishStatus(status)
                                            } catch (e: Exception) {
                                                KLogger.e("Desktop") { "Failed to publish position update: ${e.message}" }
                                            }
                                        }
                                        // Marked as sent right after launching, not after the
                                        // publish finishes, so the tracker's interval counts from
                                        // the attempt.
                                        playbackTracker = playbackTracker.markPositionUpdateSent()
                                    }
                                }
                            },
                            onVideoControls = { controls ->
                                currentVideoControls = controls
                            },
                            onRequestDisplay = {
                                applicationScope.launch {
                                    // A false result is only logged. Nothing is retried here.
                                    val success = processor.sendDisplayRequest()
                                    if (!success) {
                                        KLogger.w("Desktop") { "Failed to send display request" }
                                    }
                                }
                            },
                            onReleaseDisplay = {
                                applicationScope.launch {
                                    val released = processor.sendDisplayRelease()
                                    if (!released) {
                                        KLogger.w("Desktop") { "Failed to send display release" }
                                    }
                                }
                            },
                        )

                        // Identify overlay (renders above player, below settings)
                        val currentIdentify = identifyInfo
                        if (currentIdentify != null) {
                            IdentifyOverlay(info = currentIdentify)
                        }
                    }
                }
                    
                // Settings overlay
                if (showSettings) {
                    // Falls back to Disconnected when no client has been created yet.
                    val connectionState = mqttClient?.state?.collectAsState()?.value
                        ?: ConnectionState.Disconnected
                    val credentials = state.credentials

                    // Drawn after the player box, so it sits above both the player and the
                    // identify overlay.
                    SettingsScreen(
                        credentials = credentials,
                        connectionState = connectionState,
                        lastHeartbeatTime = lastHeartbeat,
                        brokerUrl = EnvironmentConfig.getMqttBrokerUrl(),
                        appVersion = APP_VERSION,
                        machineFingerprint = fingerprintStorage.getOrCreateFingerprint(),
                        alwaysOnTop = alwaysOnTop,
                        onAlwaysOnTopChange = { newValue ->
                            alwaysOnTop = newValue
                        },
                        displayMode = displayMode,
                        onDisplayModeChange = { newMode ->
                            displayMode = newMode
                        },
                        windowPosition = windowState.position,
                        windowSize = windowState.size,
                        onWindowMove = { x, y ->
                            currentWindow?.setLocation(x, y)
                        },
                        onWindowResize = { width, height ->
                            currentWindow?.setSize(width, height)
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
            UpdateOverlay(state = currentUpdateState)
        }
    }
}

/**
 * Perform unpair - clear credentials and return to pairing.
 */
private suspend fun performUnpair(
    onUnpairComplete: () -> Unit,
) {
    // If clearing throws, onUnpairComplete is skipped, and the app stays in Playing with settings
    // still open.
    try {
        // Clear stored credentials (sets navigation state to Pairing)
        navigationState.clearCredentials()

        KLogger.i("Desktop") { "Unpaired successfully, credentials cleared" }
        // Reached only after the credentials were cleared without an exception.
        onUnpairComplete()
    } catch (e: Exception) {
        KLogger.e("Desktop") { "Failed to unpair: ${e.message}" }
    }
}
