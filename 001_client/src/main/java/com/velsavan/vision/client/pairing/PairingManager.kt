package com.velsavan.vision.client.pairing

import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * File-private logger, named from the enclosing file by the empty lambda.
 */
private val logger = KotlinLogging.logger {}

/**
 * Manages the screen pairing flow.
 *
 * This class handles:
 * - Requesting a pairing code
 * - Polling for pairing completion
 * - Decrypting credentials and handing them to [onCredentialsReceived]
 * - Error handling and retry logic
 *
 * Usage:
 * ```kotlin
 * val pairingManager = PairingManager(apiClient, fingerprintStorage, decryptor, onCredentialsReceived)
 *
 * lifecycleScope.launch {
 *     pairingManager.state.collect { state ->
 *         when (state) {
 *             is PairingState.DisplayingCode -> {
 *                 displayPairingCode(state.code, state.expiresAt)
 *             }
 *             is PairingState.PairingComplete -> {
 *                 startPlayback(state.credentials)
 *             }
 *             is PairingState.Error -> {
 *                 displayError(state.message)
 *             }
 *             else -> { }
 *         }
 *     }
 * }
 *
 * pairingManager.startPairing(lifecycleScope)
 * ```
 */
class PairingManager(
    private val apiClient: IPairingApiClient,
    private val fingerprintStorage: IFingerprintStorage,
    private val credentialDecryptor: ICredentialDecryptor,
    private val onCredentialsReceived: suspend (StoredCredentials) -> Unit
) {
    private val _state = MutableStateFlow<PairingState>(PairingState.Idle)
    val state: StateFlow<PairingState> = _state.asStateFlow()

    /**
     * Unknown keys in the decrypted payload are ignored rather than failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private var pollingJob: Job? = null
    private var currentCode: String? = null
    /**
     * Only handleError sets this, on CodeNotFound. The polling loop clears it before requesting a
     * new code.
     */
    private var codeExpiredNeedsRefresh = false

    // Configuration constants
    private val pollingInterval = 3.seconds
    private val codeRefreshBuffer = 60.seconds  // Refresh code when <=60s remaining

    /**
     * Start the pairing flow.
     *
     * This will:
     * 1. Request a pairing code
     * 2. Start polling for completion
     * 3. Automatically refresh codes when they expire
     *
     * Call this when the app launches or when the user wants to pair a screen.
     */
    fun startPairing(scope: CoroutineScope) {
        // Only Idle may start a flow. After an Error or PairingComplete the state stays put until
        // cancelPairing resets it to Idle.
        if (_state.value !is PairingState.Idle) {
            logger.debug { "startPairing called but already in state: ${_state.value}" }
            return
        }

        codeExpiredNeedsRefresh = false

        logger.info { "Starting pairing flow" }
        pollingJob = scope.launch {
            // Request initial code
            var initialCodeReceived = false
            // Only NetworkError is retried here. Any other failure sets an Error state and ends
            // the coroutine before polling starts.
            while (isActive && !initialCodeReceived) {
                try {
                    requestNewCode()
                    initialCodeReceived = true
                } catch (e: PairingApiException.NetworkError) {
                    // Network error on initial request - keep retrying
                    logger.warn(e) { "Network error during initial code request - will retry" }
                    // This message stays visible only until the next attempt, because
                    // requestNewCode sets RequestingCode first.
                    _state.value = PairingState.Error("Network error. Retrying...", retrying = true)
                    delay(pollingInterval)
                } catch (e: Exception) {
                    // Other errors - stop
                    logger.error(e) { "Error during initial code request" }
                    handleError(e)
                    return@launch
                }
            }

            // Start polling loop
            while (isActive && currentCode != null) {
                try {
                    // The flag is checked before the state because the state may still show the
                    // expired code as DisplayingCode.
                    if (codeExpiredNeedsRefresh) {
                        // Code expired - request new one
                        logger.info { "Code expired flag set - requesting new code" }
                        codeExpiredNeedsRefresh = false
                        requestNewCode()
                    } else {
                        val state = _state.value
                        if (state is PairingState.DisplayingCode) {
                            // Check if code is expiring soon
                            val now = Clock.System.now()
                            val timeUntilExpiry = state.expiresAt - now

                            // With the default 60 s buffer, a code expiring in 50 s is replaced
                            // now, while one expiring in 90 s is polled. A code already past
                            // expiry gives a negative duration and is also replaced.
                            if (timeUntilExpiry <= codeRefreshBuffer) {
                                // Close to expiry - pre-emptively request a new one
                                logger.info { "Code expiring soon - requesting new code" }
                                requestNewCode()
                            } else {
                                // Poll for completion
                                pollForCompletion(state.code)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Handle errors gracefully
                    handleError(e)
                }

                // Wait before next poll
                delay(pollingInterval)
            }
        }
    }

    /**
     * Cancel the pairing flow and stop polling.
     */
    fun cancelPairing() {
        // The state is reset to Idle last, so startPairing is accepted again once this returns.
        pollingJob?.cancel()
        pollingJob = null
        currentCode = null
        codeExpiredNeedsRefresh = false
        _state.value = PairingState.Idle
    }

    /**
     * Request a new pairing code.
     */
    private suspend fun requestNewCode() {
        logger.info { "Requesting new pairing code..." }
        _state.value = PairingState.RequestingCode

        // The same fingerprint has to be used for requestCode, checkStatus and decrypt, so it is
        // read from storage each time rather than generated.
        val fingerprint = fingerprintStorage.getOrCreateFingerprint()
        logger.debug { "Using device fingerprint: $fingerprint" }

        val response = apiClient.requestCode(fingerprint)
        currentCode = response.code

        logger.info { "Received pairing code: ${response.code}" }
        // Instant.parse expects an ISO-8601 timestamp and throws on anything else. The caller
        // catches that and routes it through handleError.
        val expiresAt = Instant.parse(response.expiresAt)
        logger.debug { "Code expires at: $expiresAt" }

        _state.value = PairingState.DisplayingCode(
            code = response.code,
            expiresAt = expiresAt
        )
    }

    /**
     * Poll for pairing completion.
     */
    private suspend fun pollForCompletion(code: String) {
        val fingerprint = fingerprintStorage.getOrCreateFingerprint()

        logger.debug { "Polling for completion: code=$code" }
        val status = apiClient.checkStatus(code, fingerprint)
        logger.debug { "Poll response: registered=${status.registered}, screenName=${status.screenName}" }

        if (status.registered) {
            logger.info { "Pairing detected as complete - processing credentials" }
            handlePairingComplete(status, code)
        }
    }

    /**
     * Decrypt credentials when pairing completes and pass them on for storage.
     */
    private suspend fun handlePairingComplete(status: PairingStatusResponse, code: String) {
        // Every failure here, including a throw from onCredentialsReceived, goes to handleError.
        // That replaces PairingComplete with Error and stops polling.
        try {
            // Get encrypted credentials
            val encrypted = status.encryptedCredentials
                ?: throw DecryptionException("Missing encrypted credentials in response")
            val iv = status.iv
                ?: throw DecryptionException("Missing IV in response")
            val screenName = status.screenName
                ?: throw DecryptionException("Missing screen name in response")

            // Get fingerprint used for decryption
            val fingerprint = fingerprintStorage.getOrCreateFingerprint()

            // Decrypt credentials
            val decrypted = credentialDecryptor.decrypt(
                encryptedCredentials = encrypted,
                iv = iv,
                deviceFingerprint = fingerprint,
                pairingCode = code  // Use the code we sent
            )

            // Parse decrypted credentials
            val credentials = json.decodeFromString<ScreenCredentials>(decrypted)

            // Create storage credentials
            val storageCredentials = StoredCredentials(
                screenPublicId = credentials.screenPublicId,
                screenName = credentials.screenName,
                visionTenantSlug = credentials.visionTenantSlug,
                mqttUsername = credentials.mqttUsername,
                mqttPassword = credentials.mqttPassword,
                portalUid = credentials.portalUid,
                signingSecret = credentials.signingSecret,
                groups = credentials.groups,
                deviceFingerprint = fingerprint,
                pairedAt = Clock.System.now().toEpochMilliseconds()
            )

            // Update state
            _state.value = PairingState.PairingComplete(
                screenName = screenName,
                credentials = credentials
            )

            // Clear code
            currentCode = null

            // Store credentials
            onCredentialsReceived(storageCredentials)

            // Stop polling
            pollingJob?.cancel()
            // This cancels the job the loop itself runs in. The cancel takes effect at its next
            // suspension point, the delay after this poll, which throws CancellationException and
            // ends the coroutine.
            pollingJob = null

        } catch (e: Exception) {
            handleError(e)
        }
    }

    /**
     * Handle errors during the pairing flow.
     *
     * - Network errors: Keep retrying (recoverable)
     * - Code not found: Request new code (expired/invalid)
     * - Invalid request: Stop (needs debugging)
     * - Rate limit: Stop
     * - Decryption errors: Stop (needs debugging)
     */
    private fun handleError(error: Exception) {
        // Ignore cancellation exceptions (normal behavior)
        if (error is CancellationException) {
            // Returning here keeps a cancellation from overwriting PairingComplete or Idle with an
            // Error state.
            logger.debug { "Polling cancelled (normal on pairing completion)" }
            return
        }

        logger.error(error) { "Pairing error: ${error::class.simpleName} - ${error.message}" }

        val errorMessage = when (error) {
            is PairingApiException.RateLimitExceeded -> {
                logger.warn { "Rate limit hit - will retry later" }
                "Too many requests. Please wait a moment and try again."
            }

            is PairingApiException.CodeNotFound -> {
                // Code expired or not found - request a new one
                logger.info { "Code expired or not found - will request new code on next poll" }
                // This is the one error that leaves state, job and currentCode alone. The polling
                // loop sees the flag on its next pass and requests a fresh code.
                codeExpiredNeedsRefresh = true
                return // Don't set error state, will auto-refresh
            }

            is PairingApiException.InvalidRequest -> {
                logger.error { "Invalid request - this shouldn't happen" }
                "Invalid request. Please restart the pairing process."
            }

            is PairingApiException.NetworkError -> {
                logger.warn { "Network error - will retry: ${error.message}" }
                "Network error. Please check your connection and try again."
            }

            is DecryptionException -> {
                logger.error { "Decryption failed - credential issue" }
                "Failed to decrypt credentials. Please try pairing again."
            }

            else -> {
                logger.error { "Unknown error type: ${error::class.simpleName}" }
                "An error occurred: ${error.message ?: "Unknown error"}"
            }
        }

        // CodeNotFound and cancellation returned earlier, so they never reach this line.
        _state.value = PairingState.Error(errorMessage)

        // Stop polling only for non-recoverable errors
        // Network errors are recoverable - keep polling
        if (error !is PairingApiException.NetworkError) {
            logger.info { "Stopping polling due to non-recoverable error" }
            pollingJob?.cancel()
            pollingJob = null
            currentCode = null
        } else {
            logger.info { "Continuing to poll despite network error" }
        }
    }
}
