/*
 * Builds the main desktop window's content. On first composition it stores the AWT window, raises
 * and focuses it, then applies the saved or default floating geometry. A separate overlay window
 * follows the command processor's active overlay or a debug style. A keyed effect merges position,
 * size, on-top flag and display mode into one record, which is saved after half a second with no
 * change. The chromeless frame then hosts MainTheme, which gets the same MutableState holders
 * unchanged, so this window and the screens below it read and write shared state.
 */
package com.velsavan.vision.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.Overlay
import com.velsavan.vision.core.model.OverlayStyle
import com.velsavan.vision.desktop.overlay.OverlayWindow
import com.velsavan.vision.desktop.ui.ChromelessWindowFrame
import java.awt.Window
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.desktop.MainActions.setCurrentWindow
import com.velsavan.vision.desktop.update.DesktopUpdateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Writes straight into the shared holder, so any composable that reads popupY recomposes with the
 * new value.
 */
internal fun setPopupY(popupY: MutableState<Int>, value: Int) {
    popupY.value = value
}

@OptIn(FlowPreview::class)
@Composable
internal fun FrameWindowScope.mainWindowContent(
    windowState: WindowState,
    windowStateStorage: WindowStateStorage,
    savedWindowState: WindowStateData?,
    currentWindow: MutableState<Window?>,
    alwaysOnTop: MutableState<Boolean>,
    commandProcessor: MutableState<CommandProcessor?>,
    debugOverlayStyle: MutableState<OverlayStyle?>,
    displayMode: MutableState<DisplayMode>,
    applicationScope: CoroutineScope,
    fingerprintStorage: FingerprintStorage,
    handleUnpair: suspend () -> Unit,
    appState: MutableState<AppState>,
    pairingManager: MutableState<PairingManager?>,
    mqttClient: MutableState<MqttClient?>,
    showSettings: MutableState<Boolean>,
    playbackTracker: MutableState<PlaybackTracker?>,
    currentVideoControls: MutableState<VideoPlayerControls?>,
    lastHeartbeat: MutableState<Long?>,
    updateManager: MutableState<DesktopUpdateManager?>
) {
    // Keyed on Unit, so this runs once each time the content enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // The window is stored first so that actions reading currentWindow, such as moveWindow and
        // resizeWindow from settings, have a target.
        setCurrentWindow(currentWindow, window)
        // Briefly force the window on top so it gets raised and focused on start
        window.isAlwaysOnTop = true
        window.toFront()
        window.requestFocus()
        // Puts back the user's on-top setting after the forced raise.
        window.isAlwaysOnTop = getAlwaysOnTop(alwaysOnTop)
        // Waits 200 ms after the raise, so the geometry step does not run directly after the focus
        // calls.
        delay(200)
        // With nothing saved, the window floats at 100,100 with size 1280x720.
        val state = savedWindowState ?: WindowStateData(100, 100, 1280, 720)
        // savedWindowState is read only here at startup, so later saves never move the window
        // back.
        TilingWmSupport.applyFloatingWindowState("Zen Vision", state)
    }

    // Reads the active overlay through collectAsState, so each new overlay recomposes this
    // function; with no processor the chain yields null.
    val activeOverlay: Overlay? = getCommandProcessor(commandProcessor)?.activeOverlay?.collectAsState()?.value
    val debugStyle = getDebugOverlayStyle(debugOverlayStyle)
    // A debug style alone, with no active overlay, still shows the overlay window.
    OverlayWindow(activeOverlay != null || debugStyle != null, window) {
        OverlayContent(activeOverlay, debugStyle, displayMode)
    }

    // Persist window geometry and settings once they stop changing
    LaunchedEffect(windowState, getAlwaysOnTop(alwaysOnTop), getDisplayMode(displayMode)) {
        // getAlwaysOnTop and getDisplayMode are effect keys read during composition, so a change
        // to either restarts the effect, drops any pending debounce and builds a fresh first
        // record.
        val positionFlow = snapshotFlow { windowState.position }
        val sizeFlow = snapshotFlow { windowState.size }
        val topFlow = snapshotFlow { getAlwaysOnTop(alwaysOnTop) }
        val modeFlow = snapshotFlow { getDisplayMode(displayMode) }
        // combine waits until all four flows have emitted once; snapshotFlow emits its current
        // value at once, so a first record is built right away. Position and size are truncated to
        // whole units, so a sub-unit drag can leave the record unchanged, and distinctUntilChanged
        // then skips it.
        combine(positionFlow, sizeFlow, topFlow, modeFlow) { position, size, onTop, mode ->
            mapWindowState(position, size, onTop, mode)
        }
            .distinctUntilChanged()
            .debounce(500L)
            .collect(WindowStateSaver(windowStateStorage))
    }

    // Everything drawn in the main window sits inside this frame, which gets both windowState and
    // the AWT window.
    ChromelessWindowFrame(windowState, window) {
        MainTheme(
            applicationScope,
            fingerprintStorage,
            windowState,
            handleUnpair,
            appState,
            pairingManager,
            commandProcessor,
            mqttClient,
            displayMode,
            showSettings,
            playbackTracker,
            currentVideoControls,
            lastHeartbeat,
            alwaysOnTop,
            currentWindow,
            updateManager
        )
    }
}
