/*
 * Brings the app into the step that matches the current AppState. While pairing, it creates and
 * starts one PairingManager; when pairing succeeds, onCredentialsReceived moves the state to
 * Playing. In Playing, it builds one playback session from the credentials. That session holds the
 * MQTT client, heartbeat, command processor, update and config managers and playback tracker, all
 * sharing a child coroutine scope. Each object is also written to the MutableState the caller
 * passed in, which lets later calls and other code see that the work is already done.
 */
package com.velsavan.vision.desktop

import androidx.compose.runtime.MutableState

import com.velsavan.vision.client.cache.ContentCacheImpl
import com.velsavan.vision.client.config.ConfigManager
import com.velsavan.vision.client.display.CommandProcessor
import com.velsavan.vision.client.display.PlaybackControlState
import com.velsavan.vision.client.display.VideoPlayerControls
import com.velsavan.vision.client.heartbeat.HeartbeatService
import com.velsavan.vision.client.metrics.PerformanceCollector
import com.velsavan.vision.client.mqtt.MqttClient
import com.velsavan.vision.client.mqtt.MqttClientConfig
import com.velsavan.vision.client.mqtt.createMqttClient
import com.velsavan.vision.client.pairing.CredentialDecryptor
import com.velsavan.vision.client.pairing.CredentialDecryptorAdapter
import com.velsavan.vision.client.pairing.CredentialStorage
import com.velsavan.vision.client.pairing.FingerprintStorage
import com.velsavan.vision.client.pairing.FingerprintStorageAdapter
import com.velsavan.vision.client.pairing.PairingApiClient
import com.velsavan.vision.client.pairing.PairingApiClientAdapter
import com.velsavan.vision.client.pairing.PairingManager
import com.velsavan.vision.client.playback.PlaybackEventStore
import com.velsavan.vision.client.playback.PlaybackTracker
import com.velsavan.vision.client.playback.PlaylistState
import com.velsavan.vision.client.playback.PlaylistStorage
import com.velsavan.vision.client.screenshot.DesktopScreenshotService
import com.velsavan.vision.core.model.Platform
import com.velsavan.vision.core.model.PlatformKeys
import com.velsavan.vision.core.model.PlaybackState
import com.velsavan.vision.desktop.update.DesktopUpdateManager

import java.awt.Window

import com.velsavan.vision.desktop.MainActions.setLastHeartbeat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import oshi.SystemInfo

@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod")
internal suspend fun startApp(
    apiBaseUrl: String,
    fingerprintStorage: FingerprintStorage,
    credentialDecryptor: CredentialDecryptor,
    applicationScope: CoroutineScope,
    contentCache: ContentCacheImpl,
    playlistStorage: PlaylistStorage,
    performanceCollector: PerformanceCollector,
    playbackEventStore: PlaybackEventStore,
    appState: MutableState<AppState>,
    pairingManager: MutableState<PairingManager?>,
    credentialStorage: CredentialStorage,
    mqttClient: MutableState<MqttClient?>,
    heartbeatService: MutableState<HeartbeatService?>,
    handleUnpair: suspend () -> Unit,
    updateManager: MutableState<DesktopUpdateManager?>,
    currentWindow: MutableState<Window?>,
    commandProcessor: MutableState<CommandProcessor?>,
    currentVideoControls: MutableState<VideoPlayerControls?>,
    configManager: MutableState<ConfigManager?>,
    playbackTracker: MutableState<PlaybackTracker?>,
    lastHeartbeat: MutableState<Long?>,
    sessionScope: MutableState<CoroutineScope?>,
) {
    // The state is read once into a val, so the Playing branch can use the smart cast to reach
    // state.credentials.
    when (val state = appState.value) {
        is AppState.Loading -> { /* Still loading, wait */ }

        is AppState.Pairing -> {
            // A call made while still in Pairing finds the manager already set and does nothing,
            // so no second pairing run is started.
            if (pairingManager.value == null) {
                val apiClient = PairingApiClient(apiBaseUrl)
                pairingManager.value = PairingManager(
                    apiClient = PairingApiClientAdapter(apiClient),
                    fingerprintStorage = FingerprintStorageAdapter(fingerprintStorage),
                    credentialDecryptor = CredentialDecryptorAdapter(credentialDecryptor)
                ) { credentials ->
                    // Persist the received credentials, show the success screen, then switch to
                    // playback. Credentials are saved before the state switches, so they are
                    // stored by the time the Playing branch reads them from the state.
                    onCredentialsReceived(credentials, credentialStorage, appState)
                }
                // Pairing runs in applicationScope, not a session scope, because no session exists
                // yet.
                pairingManager.value?.startPairing(applicationScope)
            }
        }

        is AppState.Playing -> {
            // Stop pairing
            pairingManager.value?.cancelPairing()
            // Clearing the field lets a later return to Pairing pass the null check above and
            // create a fresh manager.
            pairingManager.value = null

            // Initialize MQTT client
            if (mqttClient.value == null) {
                // The MQTT identity comes entirely from the stored credentials; for example,
                // screenPublicId "abc" gives clientId "desktop-abc".
                val mqttConfig = MqttClientConfig(
                    brokerUrl = EnvironmentConfig.mqttBrokerUrl,
                    username = state.credentials.mqttUsername,
                    password = state.credentials.mqttPassword,
                    clientId = "desktop-${state.credentials.screenPublicId}",
                    tenant = state.credentials.visionTenantSlug,
                    screenId = state.credentials.screenPublicId,
                    portalUid = state.credentials.portalUid
                )
                // Only the broker URL, screen id and tenant are logged; the username and password
                // are not.
                logger.info { "Connecting to MQTT broker: ${mqttConfig.brokerUrl}" }
                logger.info { "Screen ID: ${mqttConfig.screenId}, Tenant: ${mqttConfig.tenant}" }

                val client = createMqttClient(mqttConfig)
                // Everything this session starts runs in a child of applicationScope that unpair
                // cancels, so pairing again does not leave a second session running beside it.
                val session = CoroutineScope(applicationScope.coroutineContext + SupervisorJob(applicationScope.coroutineContext[Job]))
                // The SupervisorJob's parent is applicationScope's Job, so cancelling the
                // application scope also ends the session, while one failing child does not cancel
                // the others.
                sessionScope.value = session
                // Setting this field is what makes later Playing calls skip the whole setup block.
                mqttClient.value = client

                // Initialize heartbeat service with the MQTT client
                val os = System.getProperty("os.name")
                // The OS name and architecture system properties are combined into the platform
                // key sent with heartbeats.
                val arch = System.getProperty("os.arch")
                val platform = Platform.DESKTOP
                val platformKey = PlatformKeys.fromOsAndArch(os, arch)
                val heartbeat = HeartbeatService(
                    mqttClient = client,
                    config = mqttConfig,
                    appVersion = BuildConfig.APP_VERSION,
                    platform = platform,
                    platformKey = platformKey,
                    contentCache = contentCache
                )
                // The heartbeat is published now, but it only starts sending after heartbeat.start
                // further down.
                heartbeatService.value = heartbeat

                // Initialize unpair handler
                // Unpair requests from the command processor are forwarded to the caller-supplied
                // handler.
                val unpairHandler = UnpairCommandHandler(handleUnpair)

                // Initialize update manager
                val updateMgr = DesktopUpdateManager()
                // The same update manager instance goes to both the command processor and the
                // heartbeat providers below, so both see one update state.
                updateManager.value = updateMgr

                // Initialize command processor
                val processor = CommandProcessor(
                    mqttClient = client,
                    contentCache = contentCache,
                    unpairHandler = unpairHandler,
                    playlistStorage = playlistStorage,
                    desktopScreenshotService = DesktopScreenshotService { currentWindow.value },
                    updateManager = updateMgr,
                    portalUid = state.credentials.portalUid
                )
                // The screenshot service gets a lambda rather than a window, so it reads
                // currentWindow when a capture is made, not the window that exists now.
                commandProcessor.value = processor

                // Wire up playback callbacks
                processor.setGetCurrentVideoPosition {
                    // Each callback reads currentVideoControls when it runs, so it follows
                    // whichever player is current; with no player, position is null and the other
                    // calls do nothing.
                    currentVideoControls.value?.getPosition?.invoke()
                }
                processor.setSeekVideoTo { position ->
                    currentVideoControls.value?.seek?.invoke(position)
                }
                processor.setPauseVideo {
                    currentVideoControls.value?.pause?.invoke()
                }
                processor.setResumeVideo {
                    currentVideoControls.value?.resume?.invoke()
                }

                // Wire up heartbeat state providers
                heartbeat.playbackStateProvider = {
                    if (processor.identifyState.value != null) {
                        // While an identify state is set, the heartbeat reports PAUSED whatever
                        // the playback control state is.
                        PlaybackState.PAUSED
                    } else {
                        when (processor.playbackControlState.value) {
                            PlaybackControlState.PLAYING -> PlaybackState.PLAYING
                            PlaybackControlState.PAUSED -> PlaybackState.PAUSED
                            // The control states STOPPED and IDLE both map to STOPPED, since the
                            // reported PlaybackState has no idle value.
                            PlaybackControlState.STOPPED,
                            PlaybackControlState.IDLE -> PlaybackState.STOPPED
                        }
                    }
                }
                // Uptime is truncated to whole seconds; for example, 2,999 ms since appStartTime
                // reports 2.
                heartbeat.appUptimeSecondsProvider = {
                    // Read once for every heartbeat that is built and published, so it also
                    // records the time of the last one for the settings screen.
                    setLastHeartbeat(lastHeartbeat, System.currentTimeMillis())
                    (System.currentTimeMillis() - appStartTime) / 1000
                }
                // A new OSHI SystemInfo is built on each read and returns the operating system's
                // uptime in seconds.
                heartbeat.deviceUptimeSecondsProvider = {
                    SystemInfo().operatingSystem.systemUptime
                }
                // This is null whenever nothing is on display.
                heartbeat.currentPlaylistItemIdProvider = {
                    processor.currentDisplayContent.value?.playlistItemDatabaseId
                }
                // The status and target version are read from the update manager's state each time
                // a heartbeat is built, so they follow updateCheckLoop's progress.
                heartbeat.updateStatusProvider = {
                    updateMgr.state.value.status
                }
                heartbeat.availableVersionProvider = {
                    updateMgr.state.value.targetVersion
                }
                // Playing, paused and stopped playlists all report an (id, version) pair; any
                // other playlist state reports null.
                heartbeat.currentPlaylistProvider = {
                    when (val playlistState = processor.playlistState.value) {
                        is PlaylistState.Playing -> playlistState.playlist.id to playlistState.playlist.version
                        is PlaylistState.Paused -> playlistState.playlist.id to playlistState.playlist.version
                        is PlaylistState.Stopped -> playlistState.playlist.id to playlistState.playlist.version
                        else -> null
                    }
                }
                // Performance figures are collected fresh for each heartbeat, from the same
                // collector the command processor gets just below.
                heartbeat.performanceProvider = { performanceCollector.collect() }

                // Wire up performance collector
                processor.setPerformanceCollector(performanceCollector)

                // Start update checking
                session.launch { updateCheckLoop(updateMgr) }

                // Initialize ConfigManager
                val cfgMgr = ConfigManager(
                    mqttClient = client,
                    groupSubscriptionUpdater = processor  // CommandProcessor implements GroupSubscriptionUpdater
                )
                configManager.value = cfgMgr

                // Initialize playback tracker
                val tracker = PlaybackTracker(processor.currentDisplayContent, playbackEventStore)
                // The tracker watches the processor's currentDisplayContent flow and records
                // events to playbackEventStore.
                playbackTracker.value = tracker
                // The tracker is started in the session scope before the processor gets it, so it
                // is already running when commands can reach it.
                tracker.start(client, mqttConfig, session)
                processor.setPlaybackTracker(tracker)

                // Auth failures are watched inside the session, so unpair's cancellation stops
                // this watcher too; it is given handleUnpair along with the pairing inputs.
                session.launch {
                    // The captured Playing state carries the credentials that the watcher checks
                    // against.
                    watchAuthFailures(
                        client, apiBaseUrl, state, fingerprintStorage, handleUnpair
                    )
                }

                // Connect to MQTT
                client.connect()

                // Start heartbeat service
                heartbeat.start(session)

                // These two watchers run alongside the periodic heartbeat, linking changes in
                // playback state and in the current item to heartbeats.
                session.launch { watchPlaybackStateHeartbeats(processor, heartbeat) }

                // This watcher follows item changes, the other follows playback state changes, and
                // both send through the same heartbeat.
                session.launch { watchItemChangeHeartbeats(processor, heartbeat) }

                // Start config and command subscriptions
                cfgMgr.start(mqttConfig.tenant, mqttConfig.screenId, session)
                // The config and command subscriptions start only after connect and the heartbeat,
                // and both use the tenant and screen id from mqttConfig.
                processor.start(mqttConfig.tenant, mqttConfig.screenId, null, session)

                // Auto-resume from saved playlist if available
                if (playlistStorage.hasSavedPlaylist()) {
                    // Playback resumes only when storage reports a saved playlist; otherwise the
                    // screen waits for commands.
                    logger.info { "Found saved playlist, starting playback" }
                    // The resumed playlist runs in the session scope, so unpair ends it along with
                    // everything else.
                    processor.startSavedPlaylist(session)
                }
            }
        }
    }
}
