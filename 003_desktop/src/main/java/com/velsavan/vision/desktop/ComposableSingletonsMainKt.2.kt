package com.velsavan.vision.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.WindowState
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.ui.overlay.OverlayRenderer
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayLayer
import com.velsavan.vision.core.model.OverlayStyle
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the window in MaterialTheme so the Material3 components further down pick up its colors
 * and typography.
 */
@Composable
private fun MainTheme(
    applicationScope: CoroutineScope,
    fingerprintStorage: FingerprintStorage,
    windowState: WindowState,
    handleUnpair: (Any?) -> Unit,
    appState: MutableState<AppState>,
    pairingManager: MutableState<Any?>,
    commandProcessor: MutableState<CommandProcessor?>,
    mqttClient: MutableState<MqttClient?>,
    displayMode: MutableState<DisplayMode>,
    showSettings: MutableState<Boolean>,
    playbackTracker: MutableState<Any?>,
    currentVideoControls: MutableState<Any?>,
    lastHeartbeat: MutableState<Any?>,
    alwaysOnTop: MutableState<Boolean>,
    currentWindow: MutableState<Any?>,
    updateManager: MutableState<Any?>
) { MaterialTheme { MainWindowSurface(applicationScope, fingerprintStorage, windowState, handleUnpair, appState, pairingManager, commandProcessor, mqttClient, displayMode, showSettings, playbackTracker, currentVideoControls, lastHeartbeat, alwaysOnTop, currentWindow, updateManager) } }

/**
 * Fills the whole window with a black background, so any area not covered by content stays black.
 */
@Composable
private fun MainWindowSurface(
    applicationScope: CoroutineScope,
    fingerprintStorage: FingerprintStorage,
    windowState: WindowState,
    handleUnpair: (Any?) -> Unit,
    appState: MutableState<AppState>,
    pairingManager: MutableState<Any?>,
    commandProcessor: MutableState<CommandProcessor?>,
    mqttClient: MutableState<MqttClient?>,
    displayMode: MutableState<DisplayMode>,
    showSettings: MutableState<Boolean>,
    playbackTracker: MutableState<Any?>,
    currentVideoControls: MutableState<Any?>,
    lastHeartbeat: MutableState<Any?>,
    alwaysOnTop: MutableState<Boolean>,
    currentWindow: MutableState<Any?>,
    updateManager: MutableState<Any?>
) { Surface(modifier = Modifier.fillMaxSize(), color = Color.Black) { MainWindowContent(applicationScope, fingerprintStorage, windowState, handleUnpair, appState, pairingManager, commandProcessor, mqttClient, displayMode, showSettings, playbackTracker, currentVideoControls, lastHeartbeat, alwaysOnTop, currentWindow, updateManager) } }

@Composable
private fun OverlayContent(
    activeOverlay: Overlay?,
    debugStyle: OverlayStyle?,
    displayMode: MutableState<DisplayMode>
) {
    // A real overlay always wins over the debug preview, and when both are null nothing is drawn.
    when {
        activeOverlay != null -> {
            OverlayRenderer(overlay = activeOverlay)
        }
        debugStyle != null -> {
            // Show a preview of the overlay for debugging
            val modePrefix = getDisplayMode(displayMode).name.lowercase()
                .replaceFirstChar { it.uppercase() }
            // The trailing 0 and 1 are passed by position after named arguments, which compiles
            // only while id, content, style and layer remain the first four parameters in that
            // order.
            val testOverlay = Overlay(
                id = "debug-${debugStyle.name}",
                content = when (debugStyle) {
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
            OverlayRenderer(overlay = testOverlay)
        }
    }
}

// === Getters and setters for the main window's state ===
private fun getWindowVisible(windowVisible: MutableState<Boolean>): Boolean = windowVisible.value

private fun setWindowVisible(
    windowVisible: MutableState<Boolean>,
    value: Boolean
) { windowVisible.value = value }

private fun getAlwaysOnTop(alwaysOnTop: MutableState<Boolean>): Boolean = alwaysOnTop.value

private fun setAlwaysOnTop(alwaysOnTop: MutableState<Boolean>, value: Boolean) {
    alwaysOnTop.value = value
}

private fun getDisplayMode(displayMode: MutableState<DisplayMode>): DisplayMode = displayMode.value

/**
 * Writing to a MutableState makes composables that read it recompose, so these setters also drive
 * UI updates.
 */
internal fun setDisplayMode(displayMode: MutableState<DisplayMode>, value: DisplayMode) {
    displayMode.value = value
}

internal fun getAppState(appState: MutableState<AppState>): AppState = appState.value

internal fun setAppState(appState: MutableState<AppState>, value: AppState) {
    appState.value = value
}

private fun getShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value

private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}

private fun getDebugOverlayStyle(debugOverlayStyle: MutableState<OverlayStyle?>): OverlayStyle? = debugOverlayStyle.value

private fun setDebugOverlayStyle(debugOverlayStyle: MutableState<OverlayStyle?>, value: OverlayStyle?) {
    debugOverlayStyle.value = value
}

internal fun getMqttClient(mqttClient: MutableState<MqttClient?>): MqttClient? = mqttClient.value

internal fun setMqttClient(mqttClient: MutableState<MqttClient?>, value: MqttClient?) {
    mqttClient.value = value
}

private fun getHeartbeatService(heartbeatService: MutableState<HeartbeatService?>): HeartbeatService? = heartbeatService.value

internal fun setHeartbeatService(heartbeatService: MutableState<HeartbeatService?>, value: HeartbeatService?) {
    heartbeatService.value = value
}

private fun getCommandProcessor(commandProcessor: MutableState<CommandProcessor?>): CommandProcessor? = commandProcessor.value
