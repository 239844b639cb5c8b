/*
 * Wraps a blocking Paho MQTT client behind suspend connect, publish and subscribe calls, and
 * exposes the connection state as a StateFlow and incoming messages as a SharedFlow. Failed
 * connects go to handleConnectionError, which sorts each error into a corrupted-client error, an
 * authentication error or a network error. Authentication-type errors count toward
 * AUTH_FAILURE_THRESHOLD. Any other outcome moves the client to Disconnected and starts one
 * reconnect coroutine, which waits between attempts using ReconnectStrategy. Paho's own automatic
 * reconnect is turned off, so lost connections also reach that same loop through connectionLost.
 */
package com.velsavan.vision.client.mqtt

import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

@OptIn(kotlin.time.ExperimentalTime::class)
class PahoMqttClient(
    private val config: MqttClientConfig
) : MqttClient {

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * With 64 extra slots and DROP_OLDEST, tryEmit in messageArrived never suspends or fails. If
     * collectors fall more than 64 messages behind, the oldest buffered messages are discarded.
     */
    private val _messages = MutableSharedFlow<MqttMessage>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    override val messages: SharedFlow<MqttMessage> = _messages.asSharedFlow()

    /**
     * There is no replay, so an event emitted while nothing is collecting is lost. The single slot
     * holds one event for a collector that has not yet resumed.
     */
    private val _authFailureEvent = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1
    )
    override val authFailureEvent: SharedFlow<Unit> = _authFailureEvent.asSharedFlow()

    /**
     * The SupervisorJob keeps a failure in one launched child, such as an event emit, from
     * cancelling the scope that also runs the reconnect loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var reconnectJob: Job? = null
    private var consecutiveAuthFailures = 0

    /**
     * This counter sets the reconnect delay. It is reset only in connectionLost, and only after a
     * connection that lasted at least STABLE_CONNECTION_THRESHOLD, so connections that keep
     * dropping quickly keep raising it.
     */
    private var reconnectAttempt = 0
    private var lastConnectedMark: TimeSource.Monotonic.ValueTimeMark? = null

    companion object {
        private const val AUTH_FAILURE_THRESHOLD = 3
        private val STABLE_CONNECTION_THRESHOLD = 5.toDuration(DurationUnit.SECONDS)
    }

    private var pahoClient: org.eclipse.paho.client.mqttv3.MqttClient = createPahoClient()

    private fun createPahoClient(): org.eclipse.paho.client.mqttv3.MqttClient {
        return org.eclipse.paho.client.mqttv3.MqttClient(
            config.brokerUrl,
            config.clientId,
            MemoryPersistence()
        ).also { client ->
            client.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) {
                    logger.warn { "Connection lost: ${cause?.message}" }
                    _state.value = ConnectionState.Disconnected
                    val mark = lastConnectedMark
                    // For example, a connection lost 8 seconds after connecting passes the
                    // 5-second check and resets the counter to 0, and startReconnectLoop then
                    // raises it to 1. A loss after 2 seconds leaves the counter climbing.
                    if (mark != null && mark.elapsedNow() >= STABLE_CONNECTION_THRESHOLD) {
                        reconnectAttempt = 0
                    }
                    // If a reconnect loop is already running, this call returns at once.
                    startReconnectLoop()
                }

                override fun messageArrived(topic: String?, message: org.eclipse.paho.client.mqttv3.MqttMessage?) {
                    if (topic != null && message != null) {
                        _messages.tryEmit(MqttMessage(topic, message.payload))
                    }
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
        }
    }

    /**
     * Recreates the MQTT client instance to clear corrupted state.
     */
    private fun recreatePahoClient() {
        try {
            // close(true) forces the old instance shut. Its errors are ignored because that
            // instance is replaced on the next line.
            pahoClient.close(true)
        } catch (e: Exception) {
            // Ignore close errors during recreation
        }
        pahoClient = createPahoClient()
        logger.debug { "Recreated MQTT client to clear corrupted state" }
    }

    private val connectOptions = MqttConnectOptions().apply {
        userName = config.username
        password = config.password.toCharArray()
        // With Paho's reconnect off, startReconnectLoop is the only retry path. A clean session
        // means the broker does not keep subscriptions across a new connection.
        isAutomaticReconnect = false
        connectionTimeout = 10
        keepAliveInterval = 60
        isCleanSession = true
    }

    override suspend fun connect() {
        // Only Connected returns early. A call made while Connecting or AuthenticationFailed goes
        // ahead and tries to connect.
        if (_state.value == ConnectionState.Connected) return

        _state.value = ConnectionState.Connecting
        withContext(Dispatchers.IO) {
            try {
                pahoClient.connect(connectOptions)
                _state.value = ConnectionState.Connected
                consecutiveAuthFailures = 0 // Reset counter only after successful connection
                lastConnectedMark = TimeSource.Monotonic.markNow()
                // A manual connect that succeeds stops any pending reconnect loop, so the loop
                // does not retry on top of a live connection.
                reconnectJob?.cancel()
                logger.info { "Connected to MQTT broker" }
            } catch (e: MqttException) {
                // Errors are not rethrown. Callers learn the outcome only through state, and the
                // error handler may start the reconnect loop.
                handleConnectionError(e)
            }
        }
    }

    override suspend fun disconnect() {
        // The loop is cancelled first so that it does not reconnect after the caller asked to
        // disconnect.
        reconnectJob?.cancel()
        withContext(Dispatchers.IO) {
            try {
                if (pahoClient.isConnected) {
                    pahoClient.disconnect()
                }
            } catch (e: MqttException) {
                // Ignore disconnect errors
            }
            // The state becomes Disconnected even when the disconnect call threw.
            _state.value = ConnectionState.Disconnected
        }
    }

    override suspend fun publish(topic: String, payload: ByteArray, qos: Int) {
        // When not Connected, the payload is dropped without notice. Broker errors are only
        // logged, and the caller receives no error.
        if (_state.value != ConnectionState.Connected) return

        withContext(Dispatchers.IO) {
            try {
                pahoClient.publish(topic, payload, qos, false)
            } catch (e: MqttException) {
                logger.warn { "Publish failed: ${e.message}" }
            }
        }
    }

    override suspend fun subscribe(topic: String, qos: Int) {
        if (_state.value != ConnectionState.Connected) return

        withContext(Dispatchers.IO) {
            try {
                pahoClient.subscribe(topic, qos)
                logger.debug { "Subscribed to: $topic" }
            } catch (e: MqttException) {
                logger.warn { "Subscribe failed: ${e.message}" }
            }
        }
    }

    override suspend fun unsubscribe(topic: String) {
        if (_state.value != ConnectionState.Connected) return

        withContext(Dispatchers.IO) {
            try {
                pahoClient.unsubscribe(topic)
            } catch (e: MqttException) {
                logger.warn { "Unsubscribe failed: ${e.message}" }
            }
        }
    }

    override fun resetAuthFailures() {
        consecutiveAuthFailures = 0
        logger.debug { "Auth failure counter reset" }
    }

    private fun handleConnectionError(e: MqttException) {
        // When there is no cause, this becomes an empty string, so every later contains check
        // fails.
        val causeMessage = e.cause?.message?.lowercase() ?: ""
        
        logger.debug { "MQTT error: reasonCode=${e.reasonCode}, message=${e.message}, cause=${e.cause}, causeMessage=$causeMessage" }
        
        // Check for "Already connected" error which indicates corrupted client state
        if (causeMessage.contains("already connected")) {
            logger.warn { "Client state corrupted (Already connected) - recreating client" }
            // The client is rebuilt and the error is also counted toward the auth threshold, so
            // repeated "already connected" errors end in AuthenticationFailed just as bad
            // credentials do.
            recreatePahoClient()
            consecutiveAuthFailures++
            logger.warn { "Treating as auth failure #$consecutiveAuthFailures/$AUTH_FAILURE_THRESHOLD" }
            if (consecutiveAuthFailures >= AUTH_FAILURE_THRESHOLD) {
                _state.value = ConnectionState.AuthenticationFailed
                // handleConnectionError is not a suspend function, so the emit is launched in
                // scope. The return that follows skips the reconnect.
                scope.launch {
                    _authFailureEvent.emit(Unit)
                }
                logger.error { "Auth failure threshold reached - emitting authFailureEvent" }
                return
            }
        } else if (isAuthenticationFailure(e)) {
            consecutiveAuthFailures++
            logger.warn { "Auth failure #$consecutiveAuthFailures/$AUTH_FAILURE_THRESHOLD" }
            if (consecutiveAuthFailures >= AUTH_FAILURE_THRESHOLD) {
                _state.value = ConnectionState.AuthenticationFailed
                scope.launch {
                    _authFailureEvent.emit(Unit)
                }
                logger.error { "Auth failure threshold reached - emitting authFailureEvent" }
                return
            }
        } else {
            // Network error - reset auth failure counter
            consecutiveAuthFailures = 0
            logger.debug { "Network error (not auth) - reset auth failure counter" }
        }
        // This point is reached on network errors and on auth errors below the threshold. With a
        // threshold of 3, the first two auth failures reconnect and the third stops.
        _state.value = ConnectionState.Disconnected
        startReconnectLoop()
    }

    private fun startReconnectLoop() {
        // This guard keeps a single loop running. When handleConnectionError is called from inside
        // the loop, it calls back here and returns, because the current job is still active.
        if (reconnectJob?.isActive == true) return

        reconnectJob = scope.launch {
            // The counter is raised before the first delay, so even the first wait uses an attempt
            // number of at least 1.
            reconnectAttempt++
            while (_state.value != ConnectionState.Connected &&
                   _state.value != ConnectionState.AuthenticationFailed &&
                   isActive
            ) {
                delay(ReconnectStrategy.delayForAttempt(reconnectAttempt))

                _state.value = ConnectionState.Connecting
                try {
                    // Ensure client is disconnected before attempting to connect
                    ensureDisconnected()
                    
                    pahoClient.connect(connectOptions)
                    // Success ends the loop through break. A manual connect that succeeds
                    // elsewhere also ends it through the while condition.
                    _state.value = ConnectionState.Connected
                    consecutiveAuthFailures = 0 // Reset counter only after successful connection
                    lastConnectedMark = TimeSource.Monotonic.markNow()
                    logger.info { "Reconnected after $reconnectAttempt attempts" }
                    break
                } catch (e: MqttException) {
                    handleConnectionError(e)
                    // At the threshold, handleConnectionError sets AuthenticationFailed and the
                    // loop must stop. Otherwise the state is Disconnected and the loop retries.
                    if (_state.value == ConnectionState.AuthenticationFailed) {
                        break
                    }
                    // Raising the counter lengthens the next delay chosen by ReconnectStrategy.
                    reconnectAttempt++
                }
            }
        }
    }
    
    /**
     * Best-effort forced disconnect of the MQTT client before attempting to connect.
     */
    private fun ensureDisconnected() {
        try {
            if (pahoClient.isConnected) {
                // The arguments are the quiesce and disconnect timeouts in milliseconds, so a
                // stuck connection does not hold up the reconnect for long.
                pahoClient.disconnectForcibly(100, 100)
            }
        } catch (e: Exception) {
            // Ignore disconnect errors - this is best-effort cleanup
        }
    }

    private fun isAuthenticationFailure(e: MqttException): Boolean {
        // Check MQTT reason codes
        if (e.reasonCode == MqttException.REASON_CODE_NOT_AUTHORIZED.toInt() ||
            e.reasonCode == MqttException.REASON_CODE_FAILED_AUTHENTICATION.toInt()
        ) {
            return true
        }

        // Check cause message for known auth error patterns
        val causeMessage = e.cause?.message?.lowercase() ?: ""
        // Each pattern is matched as a substring of the lowercased cause message. For example, a
        // cause reading "Server returned 403" counts as an auth failure, and any message
        // containing "authentication" matches as well.
        val authPatterns = listOf("401", "403", "unauthorized", "authentication", "not authorized", "bad user name or password")
        
        return authPatterns.any { causeMessage.contains(it) }
    }
}
