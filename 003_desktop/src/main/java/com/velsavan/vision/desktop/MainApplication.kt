/*
 * Builds the desktop app's root as a composable extension on ApplicationScope, which creates
 * storages, cache, metrics and service holders once through remember, then hosts a tray icon and a
 * borderless window. Startup runs in a fixed order. An initialization effect first prepares the
 * player library and loads the cache index, then moves appState from Loading to Pairing or
 * Playing, and every change of appState reruns startApp. Services live in mutableStateOf holders,
 * so the tray menu, the shutdown hook, handleUnpair and the window content all read whichever
 * services exist when they run. The AtomicBoolean cleanupDone lets exactly one of the dispose
 * block, the shutdown hook or an Exit item run the final cleanup. Keyboard shortcuts are split
 * between a global AWT dispatcher, which sees keys first, and the Window's onKeyEvent.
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.kdroid.composetray.tray.api.Tray
import com.kdroid.composetray.utils.SingleInstanceManager
import com.velsavan.vision.client.cache.CacheConfig
import com.velsavan.vision.client.cache.CacheStorage
import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.config.ConfigManager
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.PlaybackControlState
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.metrics.PlatformMetricsProvider
import com.velsavan.vision.client.mqtt.ConnectionState
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.pairing.CredentialDecryptor
import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.PairingApiClient
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.pairing.PairingState
import com.velsavan.vision.client.playback.PlaybackEventStore
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.client.playback.PlaylistStorage
import com.velsavan.vision.client.ui.TrayTooltipFormatter
import com.velsavan.vision.core.model.DisplayMode
import com.velsavan.vision.core.model.OverlayStyle
import com.velsavan.vision.desktop.MainActions.performShutdown
import com.velsavan.vision.desktop.MainActions.restoreWindow
import com.velsavan.vision.desktop.MainActions.shutdownHookEffect
import com.velsavan.vision.desktop.MainActions.showPopupAt
import com.velsavan.vision.desktop.MainActions.trayMenu
import com.velsavan.vision.desktop.MainActions.uncaughtExceptionEffect
import com.velsavan.vision.desktop.platform.CustomTrayIcon
import com.velsavan.vision.desktop.platform.DiagnosticsExporter
import com.velsavan.vision.desktop.platform.TraySupport
import com.velsavan.vision.desktop.ui.TrayMenuDivider
import com.velsavan.vision.desktop.ui.TrayMenuItem
import com.velsavan.vision.desktop.ui.TrayPopupWindow
import com.velsavan.vision.desktop.update.DesktopUpdateManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The object declares no fields. Every value here lives in the composition through remember, so it
 * survives recomposition but is rebuilt if the composable leaves the composition and enters again.
 */
@Suppress("FunctionName")
object MainApplication {
        /**
         * Root composable for the desktop app. It owns the services, tray, window and
         * pairing/playback state, and wires their lifecycles to appState.
         */
        @Composable
        fun ApplicationScope.mainApplication() {
            logger.info { "Zen Vision Desktop starting..." }

            // The holder itself is handed to restoreWindow and to the tray menu, not just the
            // delegated var. The second-instance callback and the menu can then show the window by
            // writing the same state that Window reads for visible. The window starts out visible.
            val windowVisibleState = remember { mutableStateOf(true) }
            var isWindowVisible by windowVisibleState
            // Remembered so the value is read once. handleUnpair builds the per-portal pairing URL
            // from it.
            val apiBaseUrl = remember { EnvironmentConfig.apiBaseUrl }
            val windowStateStorage = remember { WindowStateStorage(AppPaths.home) }
            // Loaded once and null when nothing was saved. Every use below then falls back:
            // always-on-top to false, display mode to WINDOWED, size to 1280x720 and position to
            // the platform default.
            val savedWindowState = remember { windowStateStorage.load() }
            // The holder goes to mainWindowContent, and Window reads the delegated value for
            // alwaysOnTop, so a change made in the content applies on the next recomposition.
            val alwaysOnTopState = remember { mutableStateOf(savedWindowState?.alwaysOnTop ?: false) }
            var isAlwaysOnTop by alwaysOnTopState
            // Priority: 1. environment override, 2. saved state from last run, 3. default windowed
            val initialDisplayMode = EnvironmentConfig.displayModeOverride
                ?: savedWindowState?.displayMode
                ?: DisplayMode.WINDOWED
            // Only the first value comes from initialDisplayMode. After that, F11 in either key
            // handler, or mainWindowContent through this holder, changes the mode, and the
            // placement effect near the Window follows it.
            val displayModeState = remember { mutableStateOf(initialDisplayMode) }
            var displayMode by displayModeState

            // All three storages share AppPaths.home and are remembered. handleUnpair is keyed on
            // them, so its lambda is built only once.
            val credentialStorage = remember { CredentialStorage(AppPaths.home) }
            val playlistStorage = remember { PlaylistStorage(AppPaths.home) }
            val fingerprintStorage = remember { FingerprintStorage(AppPaths.home) }
            // Created once and passed only to startApp.
            val credentialDecryptor = remember { CredentialDecryptor() }

            // Starts as Loading and stays there until the initialization effect has read the
            // credentials. Each later assignment restarts the startApp effect. The tooltip's when
            // covers Loading, Pairing and Playing with no else branch, so a new AppState case
            // needs a branch there.
            val appStateHolder = remember { mutableStateOf<AppState>(AppState.Loading) }
            var appState by appStateHolder
            // Toggled by Ctrl+Shift+S and set by the custom tray's Settings item. It is cleared by
            // Escape in the window and by handleUnpair. mainWindowContent also receives the
            // holder.
            val showSettingsState = remember { mutableStateOf(false) }
            var showSettings by showSettingsState
            // Null means no debug overlay. Only the two Ctrl+Shift+O branches write it, and
            // mainWindowContent reads it through the holder.
            val debugOverlayStyleState = remember { mutableStateOf<OverlayStyle?>(null) }
            var debugOverlayStyle by debugOverlayStyleState

            // Global keyboard event handler so shortcuts work regardless of the focused component
            LaunchedEffect(Unit) {
                // Added inside LaunchedEffect(Unit), so the dispatcher is registered when this
                // root first enters the composition, not on every recomposition.
                val keyboardFocusManager = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager()
                // Registered on the AWT focus manager so these shortcuts fire whichever component
                // has focus, before Compose sees the key. Returning true consumes the event, so
                // the matching Window onKeyEvent branch does not also run and flip the toggle
                // straight back. Returning false passes the key on untouched.
                keyboardFocusManager.addKeyEventDispatcher { keyEvent ->
                    when {
                        // Any key press with both Ctrl and Shift held enters this branch. The
                        // inner when returns false for every key except S and O, so
                        // Ctrl+Shift+arrows pass through to the Window handler. A when takes its
                        // first matching branch, so Ctrl+Shift+F11 also lands here and is not
                        // consumed. Only the Window handler's F11 branch then acts on it, and only
                        // while the window has focus.
                        keyEvent.id == java.awt.event.KeyEvent.KEY_PRESSED &&
                        keyEvent.isControlDown && keyEvent.isShiftDown -> {
                            // Compared against AWT virtual key codes. These identify the physical
                            // key whether or not Shift changes the typed character.
                            when (keyEvent.keyCode) {
                                java.awt.event.KeyEvent.VK_S -> {
                                    // Writes through the delegated state, so the window content
                                    // recomposes with the settings view toggled.
                                    showSettings = !showSettings
                                    true
                                }
                                java.awt.event.KeyEvent.VK_O -> {
                                    // Cycles off → TOP_BANNER → BOTTOM_TICKER → LOWER_THIRD →
                                    // FULL_SCREEN_TAKEOVER → off, so five presses return to no
                                    // overlay. The same cycle is repeated in the Window key
                                    // handler, and a new OverlayStyle value needs a branch in both
                                    // places.
                                    debugOverlayStyle = when (debugOverlayStyle) {
                                        null -> OverlayStyle.TOP_BANNER
                                        OverlayStyle.TOP_BANNER -> OverlayStyle.BOTTOM_TICKER
                                        OverlayStyle.BOTTOM_TICKER -> OverlayStyle.LOWER_THIRD
                                        OverlayStyle.LOWER_THIRD -> OverlayStyle.FULL_SCREEN_TAKEOVER
                                        OverlayStyle.FULL_SCREEN_TAKEOVER -> null
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                        // Reached only when Ctrl and Shift are not both held, because the branch
                        // above takes every such press. F11 alone, with Ctrl alone or with Alt is
                        // handled here.
                        keyEvent.id == java.awt.event.KeyEvent.KEY_PRESSED &&
                        keyEvent.keyCode == java.awt.event.KeyEvent.VK_F11 -> {
                            // F11 is matched with any modifiers held, unlike the Ctrl+Shift
                            // shortcuts above.
                            displayMode = displayMode.next()
                            // Consumed, so the Window's own F11 branch does not advance the mode a
                            // second time for the same press.
                            true
                        }
                        else -> false
                    }
                }
            }

            // Each service is held as a State object as well as a delegated var so the tray menu
            // and shutdown code can be given the holder and read the current service when invoked,
            // not the value at composition time.
            val mqttClientState = remember { mutableStateOf<MqttClient?>(null) }
            var mqttClient by mqttClientState
            val heartbeatServiceState = remember { mutableStateOf<HeartbeatService?>(null) }
            var heartbeatService by heartbeatServiceState
            val commandProcessorState = remember { mutableStateOf<CommandProcessor?>(null) }
            var commandProcessor by commandProcessorState
            val configManagerState = remember { mutableStateOf<ConfigManager?>(null) }
            var configManager by configManagerState
            val playbackTrackerState = remember { mutableStateOf<PlaybackTracker?>(null) }
            var playbackTracker by playbackTrackerState
            // The update manager and the last heartbeat have no delegated var because this
            // composable never reads them. Only startApp and mainWindowContent get their holders.
            val updateManagerState = remember { mutableStateOf<DesktopUpdateManager?>(null) }
            // Stays null until some holder user writes a timestamp into it.
            val lastHeartbeatState = remember { mutableStateOf<Long?>(null) }
            // The running session's scope; unpair cancels it along with the loops it runs.
            val sessionScopeState = remember { mutableStateOf<CoroutineScope?>(null) }
            // A delegated var, so handleUnpair can cancel and clear it. startApp receives the
            // holder.
            var sessionScope by sessionScopeState

            // Null until a window is written into the holder, which both startApp and
            // mainWindowContent receive. Both arrow-key shortcuts skip their move or resize while
            // it is null.
            val currentWindowState = remember { mutableStateOf<java.awt.Window?>(null) }
            var currentWindow by currentWindowState
            // Passed to startApp and mainWindowContent. Nothing in this composable reads it.
            val currentVideoControlsState = remember { mutableStateOf<VideoPlayerControls?>(null) }

            // Observability: Performance metrics collection and content caching
            val platformMetrics = remember { PlatformMetricsProvider(AppPaths.home) }
            // One collector built on the platform provider. The same instance feeds the cache, the
            // exception recorder, the uncaught-exception effect and startApp, so all their numbers
            // land in one place.
            val performanceCollector = remember { PerformanceCollector.from(platformMetrics) }
            val cacheDir = remember { AppPaths.cache }
            // A single cache instance shared by startApp, the dispose block, the shutdown hook and
            // both Exit paths. Its files live in cacheDir, and its size cap is
            // CacheConfig.DEFAULT_DESKTOP_MAX_SIZE.
            val contentCache = remember {
                val storage = CacheStorage(cacheDir)
                val config = CacheConfig(maxSizeBytes = CacheConfig.DEFAULT_DESKTOP_MAX_SIZE, cacheDir = cacheDir)
                ContentCacheImpl(
                    storage = storage,
                    config = config,
                    performanceCollector = performanceCollector
                )
            }
            // Initialize event store for playback events
            val playbackEventStore = remember { PlaybackEventStore(AppPaths.home) }

            // Start collection when app starts
            DisposableEffect(Unit) {
                // DisposableEffect(Unit) starts collection once, when the effect first enters the
                // composition, and never restarts it on recomposition.
                performanceCollector.startCollection()
                onDispose { }
            }
            // Observability: Structured concurrency with exception handler
            val performanceExceptionHandler = remember {
                // Records failures from any coroutine in applicationScope. SupervisorJob keeps one
                // failed child from cancelling its siblings or the scope.
                ExceptionRecorder(performanceCollector)
            }
            // Runs its work on Dispatchers.Default. It is passed to startApp and
            // mainWindowContent. It is a different object from the Compose ApplicationScope
            // receiver, which the tray code receives under the parameter name applicationScope.
            val applicationScope = remember {
                CoroutineScope(
                    Dispatchers.Default + SupervisorJob() + performanceExceptionHandler
                )
            }

            val pairingManagerState = remember { mutableStateOf<PairingManager?>(null) }
            var pairingManager by pairingManagerState

            // Cleanup executed only once to avoid double-shutdown on exit
            val cleanupDone = remember { AtomicBoolean(false) }
            // The dispose runs when this root leaves the composition, for example after
            // exitApplication. The shutdown hook and the Exit items hold the same cleanupDone
            // flag, so whichever sets it first does the cleanup and the others skip.
            DisposableEffect(Unit) {
                onDispose {
                    // compareAndSet succeeds for one caller only, so this dispose closes the cache
                    // only if nothing has set the flag yet.
                    if (cleanupDone.compareAndSet(false, true)) {
                        logger.info { "App disposing, saving cache index and performing emergency cleanup" }
                        // runBlocking is needed because onDispose cannot suspend. It holds the
                        // disposing thread until saveIndex returns, so the index is written before
                        // disposal continues.
                        runBlocking { contentCache.saveIndex() }
                    }
                }
            }

            // Log and count uncaught exceptions; the previous handler is restored on dispose
            DisposableEffect(Unit) {
                // The helper's return value is the block's last expression, so it must be the
                // DisposableEffectResult whose dispose restores the earlier handler.
                uncaughtExceptionEffect(performanceCollector)
            }
            // Clean up on SIGINT/SIGTERM through the same flag as the Exit item
            DisposableEffect(Unit) {
                // It is given the holders rather than the services, so at signal time it stops
                // whichever services are set then. It shares cleanupDone with the dispose block,
                // so a signal after Exit finds the flag already taken.
                shutdownHookEffect(
                    cleanupDone, contentCache, heartbeatServiceState, mqttClientState,
                    playbackTrackerState, commandProcessorState, configManagerState, pairingManagerState
                )
            }

            // Single instance check - if another instance is running, exit
            val isFirstInstance = SingleInstanceManager.isSingleInstance { path ->
                path.restoreWindow(windowVisibleState)
            }
            // A second instance exits before any tray or window is composed; the path it was
            // started with goes to the running instance's callback.
            if (!isFirstInstance) {
                logger.info { "Another instance is already running, exiting" }
                // Ends this application scope. The return that follows stops this call from
                // composing the tray, the window or anything declared after it.
                exitApplication()
                return
            }

            // Extract connection state for tray tooltip
            val connectionState = mqttClient?.state?.collectAsState()?.value
                ?: ConnectionState.Disconnected

            // Determine playback status for tooltip
            val playbackStatus = when (appState) {
                is AppState.Loading -> "Loading"
                is AppState.Pairing -> "Pairing"
                is AppState.Playing -> {
                    // A non-null identify state is shown as "Paused" in the tooltip.
                    if (commandProcessor?.identifyState?.value != null) "Paused" else "Playing"
                }
            }

            // Build dynamic tooltip
            val tooltip = TrayTooltipFormatter.formatTooltip(connectionState, playbackStatus)

            // Collect playback control state for tray menu
            val playbackState = commandProcessor?.playbackControlState?.collectAsState()?.value
                ?: PlaybackControlState.IDLE

            // One painter serves as the native tray icon and the window icon. It is loaded from
            // the classpath resource named here.
            val trayIconPainter = painterResource("icon.png")
            // Remembered so the tray host probe runs once, not on every recomposition.
            val nativeHost = remember { TraySupport.hasNativeSniHost() }

            // A native SNI host gets the library tray. Otherwise a custom icon and popup provide
            // the same menu items.
            if (nativeHost) {
                // Here applicationScope is the Compose ApplicationScope receiver, not the
                // CoroutineScope declared above. The menu gets the holders, so a click reads the
                // services current at that moment. The primary action only sets the window visible
                // and never hides it.
                Tray(
                    icon = trayIconPainter,
                    tooltip = tooltip,
                    primaryAction = { isWindowVisible = true },
                    menuContent = {
                        trayMenu(
                            playbackState = playbackState,
                            windowVisibleDelegate = windowVisibleState,
                            showSettingsDelegate = showSettingsState,
                            commandProcessorDelegate = commandProcessorState,
                            applicationScope = this@mainApplication,
                            cleanupDone = cleanupDone,
                            contentCache = contentCache,
                            heartbeatServiceDelegate = heartbeatServiceState,
                            mqttClientDelegate = mqttClientState,
                            playbackTrackerDelegate = playbackTrackerState,
                            configManagerDelegate = configManagerState,
                            pairingManagerDelegate = pairingManagerState
                        )
                    }
                )
            } else {
                // Custom tray icon for environments without a native SNI/Menu host.
                val popupVisibleState = remember { mutableStateOf(false) }
                // The popup starts hidden at 0,0. showPopupAt writes the click coordinates and the
                // visibility holders together, so the popup opens at the pointer.
                var popupVisible by popupVisibleState
                val popupXState = remember { mutableStateOf(0) }
                val popupX by popupXState
                val popupYState = remember { mutableStateOf(0) }
                val popupY by popupYState

                // A left click shows the window. A right click passes its x and y on to
                // showPopupAt.
                CustomTrayIcon(
                    tooltip = tooltip,
                    onLeftClick = { isWindowVisible = true },
                    onRightClick = { x, y ->
                        showPopupAt(popupXState, popupYState, popupVisibleState, x, y)
                    }
                )

                // The list is rebuilt on every recomposition, so the enabled flags follow the
                // latest playbackState. With no processor, playbackState falls back to IDLE and
                // Resume, Pause, Previous, Next and Stop are all disabled. PAUSED enables Resume,
                // Previous, Next and Stop but not Pause. Each action reads commandProcessor when
                // clicked, and the ?. turns a click into a no-op once unpair has cleared it.
                val trayItems = listOf(
                    TrayMenuItem("Show", Icons.Default.Visibility) { isWindowVisible = true },
                    TrayMenuItem("Open Logs", Icons.Default.FolderOpen) { DiagnosticsExporter.openLogsFolder() },
                    TrayMenuItem("Settings", Icons.Default.Settings) {
                        // Both flags are set so settings open even when the window is hidden in
                        // the tray.
                        showSettings = true
                        isWindowVisible = true
                    },
                    TrayMenuDivider,
                    TrayMenuItem(
                        "Resume",
                        Icons.Default.PlayArrow,
                        enabled = playbackState == PlaybackControlState.PAUSED || playbackState == PlaybackControlState.STOPPED
                    ) { commandProcessor?.resume() },
                    TrayMenuItem(
                        "Pause",
                        Icons.Default.Pause,
                        enabled = playbackState == PlaybackControlState.PLAYING
                    ) { commandProcessor?.pause() },
                    TrayMenuItem(
                        "Previous",
                        Icons.Default.SkipPrevious,
                        enabled = playbackState == PlaybackControlState.PLAYING || playbackState == PlaybackControlState.PAUSED
                    ) { commandProcessor?.previous() },
                    TrayMenuItem(
                        "Next",
                        Icons.Default.SkipNext,
                        enabled = playbackState == PlaybackControlState.PLAYING || playbackState == PlaybackControlState.PAUSED
                    ) { commandProcessor?.next() },
                    TrayMenuItem(
                        "Stop",
                        Icons.Default.Stop,
                        enabled = playbackState == PlaybackControlState.PLAYING || playbackState == PlaybackControlState.PAUSED
                    ) { commandProcessor?.stopPlayback() },
                    TrayMenuDivider,
                    TrayMenuItem("Exit", Icons.AutoMirrored.Filled.ExitToApp) {
                        // Exit takes the same shutdown path as the native tray menu and receives
                        // the state holders, so it stops whichever services exist at click time.
                        performShutdown(
                            applicationScope = this@mainApplication,
                            cleanupDone = cleanupDone,
                            contentCache = contentCache,
                            heartbeatServiceDelegate = heartbeatServiceState,
                            mqttClientDelegate = mqttClientState,
                            playbackTrackerDelegate = playbackTrackerState,
                            commandProcessorDelegate = commandProcessorState,
                            configManagerDelegate = configManagerState,
                            pairingManagerDelegate = pairingManagerState
                        )
                    }
                )

                // Drawn from the three popup holders. onDismiss only clears visibility and leaves
                // the old coordinates, which the next right click overwrites.
                TrayPopupWindow(
                    visible = popupVisible,
                    mouseX = popupX,
                    mouseY = popupY,
                    items = trayItems,
                    onDismiss = { popupVisible = false }
                )
            }

            // Unpair handler
            val handleUnpair: suspend () -> Unit = remember(credentialStorage, fingerprintStorage, playlistStorage) {
                {
                    // Remembered once, because its keys are themselves remembered storages. The
                    // lambda reads the delegated service vars when it runs, so it stops the
                    // services current at that moment, not those present when the lambda was
                    // built.
                    logger.info { "Handling unpair - clearing all state..." }

                    // 1. Notify server
                    val credentials = credentialStorage.load()
                    // With no stored credentials the server is not told, and only the local steps
                    // below run.
                    if (credentials != null) {
                        try {
                            // The per-portal endpoint is the remembered base URL with the
                            // credentials' portalUid appended as one more path segment.
                            val portalApiUrl = "$apiBaseUrl/${credentials.portalUid}"
                            val apiClient = PairingApiClient(portalApiUrl)
                            // Get-or-create, so a device with no stored fingerprint gets one here
                            // before the unpair request is sent.
                            val fingerprint = fingerprintStorage.getOrCreateFingerprint()
                            apiClient.deviceUnpair(credentials.screenPublicId, fingerprint)
                        } catch (e: Exception) {
                            // Continue with local cleanup even if server call fails
                            logger.warn(e) { "Failed to notify server of unpair, proceeding with local cleanup" }
                        }
                    }

                    // 2. Stop services
                    // The client is disconnected first, while this coroutine can still suspend:
                    // stopping the processor may cancel the coroutine an unpair command came on.
                    mqttClient?.disconnect()
                    // The heartbeat stops right after the connection is closed.
                    heartbeatService?.stop()
                    // Services are stopped before their references are dropped, since nulling the
                    // state alone does not stop them.
                    commandProcessor?.stop()
                    configManager?.stop()
                    playbackTracker?.stop()

                    // 3. Clear references
                    mqttClient = null
                    // References are cleared only after every stop call above, so no service is
                    // dropped from its holder while it still runs.
                    heartbeatService = null
                    commandProcessor = null
                    configManager = null
                    playbackTracker = null

                    // 4. Clear stored data
                    playlistStorage.clear()
                    // Both the playlist and its saved position are wiped, so content from the old
                    // pairing is not resumed after the next pairing.
                    playlistStorage.clearPosition()
                    // Credentials are cleared after the services that used them have stopped.
                    credentialStorage.clear()

                    // 5. Close settings
                    showSettings = false

                    // 6. Return to pairing screen
                    appState = AppState.Pairing(PairingState.Idle)
                    // The appState assignment above also restarts LaunchedEffect(appState). That
                    // cancels the running startApp call and starts it again with the Pairing
                    // state.
                    logger.info { "Unpair complete - returning to pairing screen" }

                    // 7. End the session's loops last, as this may be running in one of them
                    sessionScope?.cancel()
                    // Cleared so the next session can store its own scope. A repeated unpair then
                    // finds nothing to cancel.
                    sessionScope = null
                }
            }

            // App initialization flow
            LaunchedEffect(Unit) {
                // Initialize VLCJ on the IO dispatcher
                logger.info { "Initializing VLCJ..." }
                // Runs before the cache index is loaded and before appState leaves Loading, so the
                // player library is ready before the Playing branch can start services.
                withContext(Dispatchers.IO) { initializeVlc() }

                // Load cache index before starting playback
                logger.info { "Loading cache index from $cacheDir..." }
                // The index is loaded before appState changes. startApp therefore only gets past
                // Loading once the cache index is loaded.
                contentCache.loadIndex()
                // Read once for the log line below. The megabyte figure rounds down, so 1,572,863
                // bytes shows as 1MB.
                val cacheStats = contentCache.stats
                // Integer division truncates: 524,288,000 bytes logs as 500MB, and the
                // 10,737,418,240 byte limit as 10GB.
                logger.info { "Cache loaded: ${cacheStats.entryCount} entries, ${cacheStats.totalSizeBytes / 1024 / 1024}MB used of ${cacheStats.maxSizeBytes / 1024 / 1024 / 1024}GB max" }

                // A paired flag with unreadable credentials falls back to pairing rather than
                // starting playback with none.
                if (credentialStorage.isPaired()) {
                    // isPaired alone does not start playback; the stored credentials must also
                    // load, and Playing carries them.
                    val storedCredentials = credentialStorage.load()
                    if (storedCredentials != null) {
                        logger.info { "Device is paired as: ${storedCredentials.screenName}" }
                        // If we already have credentials, try to start playback directly
                        appState = AppState.Playing(storedCredentials)
                    } else {
                        logger.warn { "Credentials file exists but failed to load - starting pairing" }
                        appState = AppState.Pairing(PairingState.Idle)
                    }
                } else {
                    logger.info { "Device is not paired - starting pairing flow" }
                    // Both failure cases start from PairingState.Idle, the same state handleUnpair
                    // returns to.
                    appState = AppState.Pairing(PairingState.Idle)
                }
            }

            // Initialize services when paired
            LaunchedEffect(appState) {
                // Runs first while appState is Loading and again after every change, with the
                // previous run cancelled. It gets holders rather than values, so anything it
                // assigns is seen here on the next recomposition. It also receives handleUnpair
                // and the same cleanup-relevant holders as the tray menu.
                startApp(
                    apiBaseUrl, fingerprintStorage, credentialDecryptor, applicationScope, contentCache,
                    playlistStorage, performanceCollector, playbackEventStore, appStateHolder,
                    pairingManagerState, credentialStorage, mqttClientState, heartbeatServiceState,
                    handleUnpair, updateManagerState, currentWindowState, commandProcessorState,
                    currentVideoControlsState, configManagerState, playbackTrackerState,
                    lastHeartbeatState, sessionScopeState
                )
            }

            // Defaults to 1280x720 when no window state was saved.
            val windowWidth = (savedWindowState?.width ?: 1280).dp
            // Saved width and height are taken as dp. A saved 1600x900 opens the window at 1600 by
            // 900 dp.
            val windowHeight = (savedWindowState?.height ?: 720).dp
            // With no saved state, the platform chooses where the window opens.
            val windowPosition = if (savedWindowState != null) {
                // Saved x and y become dp offsets as well. A saved x of 100 opens the window 100
                // dp from the left.
                WindowPosition(savedWindowState.x.dp, savedWindowState.y.dp)
            } else {
                WindowPosition.PlatformDefault
            }
            // Only the initial placement is taken here; later display mode changes are applied by
            // the effect below.
            val windowState = rememberWindowState(
                placement = when (initialDisplayMode) {
                    // WINDOWED, MAXIMIZED and FULLSCREEN map to Floating, Maximized and
                    // Fullscreen. The effect below repeats this mapping, so a new DisplayMode
                    // needs a branch in both.
                    DisplayMode.WINDOWED -> WindowPlacement.Floating
                    DisplayMode.MAXIMIZED -> WindowPlacement.Maximized
                    DisplayMode.FULLSCREEN -> WindowPlacement.Fullscreen
                },
                position = windowPosition,
                width = windowWidth,
                height = windowHeight
            )

            // Update window placement when display mode changes
            LaunchedEffect(displayMode) {
                // On the first run the mode equals initialDisplayMode and the placement already
                // matches, so nothing is assigned. For example, a saved MAXIMIZED opens Maximized,
                // and a later F11 changes the mode and this effect applies the new placement.
                val newPlacement = when (displayMode) {
                    DisplayMode.WINDOWED -> WindowPlacement.Floating
                    DisplayMode.MAXIMIZED -> WindowPlacement.Maximized
                    DisplayMode.FULLSCREEN -> WindowPlacement.Fullscreen
                }
                // Assigning only when it differs avoids rewriting an unchanged placement.
                if (windowState.placement != newPlacement) {
                    windowState.placement = newPlacement
                }
            }

            // Closing hides the window to the tray and the app keeps running; it exits through the
            // tray Exit item.
            Window(
                onCloseRequest = {
                    isWindowVisible = false
                    logger.info { "Window minimized to tray" }
                },
                state = windowState,
                visible = isWindowVisible,
                title = "Zen Vision",
                icon = trayIconPainter,
                undecorated = true,
                alwaysOnTop = isAlwaysOnTop,
                onKeyEvent = { keyEvent ->
                    // Ctrl+Shift+S to toggle settings
                    if (keyEvent.type == KeyEventType.KeyDown &&
                        keyEvent.isCtrlPressed && keyEvent.isShiftPressed && keyEvent.key == Key.S) {
                        showSettings = !showSettings
                        true
                    }
                    // Escape to close settings
                    else if (keyEvent.type == KeyEventType.KeyDown &&
                             keyEvent.key == Key.Escape &&
                             showSettings) {
                        // Escape is consumed only while settings are open. Otherwise it falls
                        // through to the final false and reaches the content.
                        showSettings = false
                        true
                    }
                    // Ctrl+Shift+arrows to move window
                    else if (keyEvent.type == KeyEventType.KeyDown &&
                             keyEvent.isCtrlPressed && keyEvent.isShiftPressed &&
                             keyEvent.key in listOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)) {
                        // Read from the holder at key time. AWT coordinates grow downward, so Up
                        // subtracts the step from y. The move has no bounds, so the window can be
                        // pushed off-screen or to negative coordinates.
                        val window = currentWindow
                        if (window != null) {
                            // Each press moves the window 50 px, e.g. Ctrl+Shift+Left from x = 300
                            // moves it to x = 250.
                            val step = 50 // pixels to move per press
                            when (keyEvent.key) {
                                Key.DirectionUp -> window.setLocation(window.x, window.y - step)
                                Key.DirectionDown -> window.setLocation(window.x, window.y + step)
                                Key.DirectionLeft -> window.setLocation(window.x - step, window.y)
                                Key.DirectionRight -> window.setLocation(window.x + step, window.y)
                            }
                        }
                        // The key is consumed even when no AWT window has been reported yet, so it
                        // never reaches the content.
                        true
                    }
                    // Ctrl+Alt+arrows to resize window
                    else if (keyEvent.type == KeyEventType.KeyDown &&
                             keyEvent.isCtrlPressed && keyEvent.isAltPressed &&
                             keyEvent.key in listOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)) {
                        // Checked after the Ctrl+Shift move branch, so Ctrl+Shift+Alt+arrow moves
                        // the window rather than resizing it.
                        val window = currentWindow
                        if (window != null) {
                            // Each press changes size by 50 px, clamped to at least 640x360, e.g.
                            // width 660 shrinks to 610, which is raised to 640.
                            val step = 50 // pixels to resize per press
                            // Right and Down grow the window, and Left and Up shrink it. The
                            // height has a floor as well: 400 shrinks to 350 and is raised to 360.
                            // Growing has no upper limit here.
                            when (keyEvent.key) {
                                Key.DirectionRight -> window.setSize(
                                    (window.width + step).coerceAtLeast(640),
                                    window.height
                                )
                                Key.DirectionLeft -> window.setSize(
                                    (window.width - step).coerceAtLeast(640),
                                    window.height
                                )
                                Key.DirectionDown -> window.setSize(
                                    window.width,
                                    (window.height + step).coerceAtLeast(360)
                                )
                                Key.DirectionUp -> window.setSize(
                                    window.width,
                                    (window.height - step).coerceAtLeast(360)
                                )
                            }
                        }
                        // Consumed whether or not an AWT window has been stored.
                        true
                    }
                    // Ctrl+Shift+O to cycle through overlay styles
                    else if (keyEvent.type == KeyEventType.KeyDown &&
                             keyEvent.isCtrlPressed && keyEvent.isShiftPressed && keyEvent.key == Key.O) {
                        debugOverlayStyle = when (debugOverlayStyle) {
                            null -> OverlayStyle.TOP_BANNER
                            OverlayStyle.TOP_BANNER -> OverlayStyle.BOTTOM_TICKER
                            OverlayStyle.BOTTOM_TICKER -> OverlayStyle.LOWER_THIRD
                            OverlayStyle.LOWER_THIRD -> OverlayStyle.FULL_SCREEN_TAKEOVER
                            OverlayStyle.FULL_SCREEN_TAKEOVER -> null
                        }
                        true
                    }
                    // F11 to cycle through display modes
                    else if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.F11) {
                        // F11 reaches this branch only when the AWT dispatcher did not consume it,
                        // as with Ctrl+Shift+F11.
                        displayMode = displayMode.next()
                        true
                    }
                    else {
                        // Returning false leaves every other key to the focused content inside the
                        // window.
                        false
                    }
                }
            ) {
                // Render window content via dedicated function
                mainWindowContent(
                    windowState = windowState,
                    windowStateStorage = windowStateStorage,
                    savedWindowState = savedWindowState,
                    currentWindow = currentWindowState,
                    alwaysOnTop = alwaysOnTopState,
                    commandProcessor = commandProcessorState,
                    debugOverlayStyle = debugOverlayStyleState,
                    displayMode = displayModeState,
                    applicationScope = applicationScope,
                    fingerprintStorage = fingerprintStorage,
                    handleUnpair = handleUnpair,
                    appState = appStateHolder,
                    pairingManager = pairingManagerState,
                    mqttClient = mqttClientState,
                    showSettings = showSettingsState,
                    playbackTracker = playbackTrackerState,
                    currentVideoControls = currentVideoControlsState,
                    lastHeartbeat = lastHeartbeatState,
                    updateManager = updateManagerState
                )
            }
        }
}
