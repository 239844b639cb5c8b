package com.velsavan.vision.client.pairing

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

private val logger = KotlinLogging.logger {}

/**
 * API client for device pairing operations.
 *
 * This client handles communication with the control plane's vision API
 * endpoints for generating and checking pairing codes.
 *
 * @property baseUrl The control plane base URL
 * @property httpClient The HTTP client to use for requests
 */
class PairingApiClient(
    private val baseUrl: String,
    private val httpClient: HttpClient = createDefaultHttpClient()
) {
    companion object {
        /**
         * Create the default HTTP client with JSON serialization.
         */
        fun createDefaultHttpClient(): HttpClient {
            // The default argument is evaluated per instance, so each client built without an
            // explicit HttpClient gets its own.
            return HttpClient {
                install(ContentNegotiation) {
                    json(Json {
                        // Unknown response fields are skipped instead of failing decoding, and
                        // isLenient also accepts JSON that is not strictly formatted.
                        ignoreUnknownKeys = true
                        isLenient = true
                    })
                }

                engine {
                }
            }
        }
    }

    /**
     * Request a pairing code from the control plane.
     *
     * @param deviceFingerprint Unique device identifier
     * @return PairingCodeResponse containing the code and expiration time
     * @throws PairingApiException.NetworkError for network-related errors
     * @throws PairingApiException.RateLimitExceeded if rate limit is exceeded
     * @throws PairingApiException.InvalidRequest for invalid input
     */
    suspend fun requestCode(deviceFingerprint: String): PairingCodeResponse {
        // baseUrl is joined as-is, so a trailing slash on it produces a doubled slash in the path.
        val url = "$baseUrl/control/api/vision/pairing/code"
        logger.info { "Requesting pairing code from: $url" }
        logger.debug { "Device fingerprint: $deviceFingerprint" }

        try {
            val response = httpClient.post(url) {
                // The JSON content type must be set before setBody so ContentNegotiation
                // serializes the map as a JSON object.
                contentType(ContentType.Application.Json)
                setBody(mapOf("device_fingerprint" to deviceFingerprint))
            }

            logger.info { "Pairing code request response: ${response.status}" }

            // isSuccess covers only 2xx, so 3xx, 5xx and any 4xx other than 429 and 400 all fall
            // through to NetworkError.
            if (!response.status.isSuccess()) {
                when (response.status) {
                    HttpStatusCode.TooManyRequests -> {
                        logger.warn { "Rate limit exceeded for pairing code request" }
                        throw PairingApiException.RateLimitExceeded("Rate limit exceeded. Please try again later.")
                    }
                    HttpStatusCode.BadRequest -> {
                        logger.error { "Invalid device fingerprint format: $deviceFingerprint" }
                        throw PairingApiException.InvalidRequest("Invalid device fingerprint format")
                    }
                    else -> {
                        logger.error { "Unexpected response status: ${response.status}" }
                        throw PairingApiException.NetworkError("Failed to generate code: ${response.status}")
                    }
                }
            }

            // If this body cannot be decoded into PairingCodeResponse, the exception is caught
            // below and reported as NetworkError rather than InvalidRequest.
            val result = response.body<PairingCodeResponse>()
            logger.info { "Received pairing code: ${result.code}, expires at: ${result.expiresAt}" }
            return result
        } catch (e: PairingApiException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Network error requesting pairing code from $url" }
            throw PairingApiException.NetworkError("Network error requesting pairing code: ${e.message}", e)
        }
    }

    /**
     * Check the registration status of a pairing code.
     *
     * @param code The pairing code
     * @param deviceFingerprint The device fingerprint (must match the one used in requestCode)
     * @return PairingStatusResponse with current registration status
     * @throws PairingApiException.CodeNotFound if the code doesn't exist or expired
     * @throws PairingApiException.NetworkError for network-related errors
     * @throws PairingApiException.InvalidRequest for invalid input or fingerprint mismatch
     */
    suspend fun checkStatus(code: String, deviceFingerprint: String): PairingStatusResponse {
        val url = "$baseUrl/control/api/vision/pairing/$code/status"
        logger.debug { "Checking pairing status at: $url" }

        try {
            val response = httpClient.get(url) {
                // A GET carries no body, so the fingerprint travels in this header and has to
                // match the one sent to requestCode.
                header("X-Device-Fingerprint", deviceFingerprint)
            }

            logger.debug { "Pairing status response: ${response.status}" }

            if (!response.status.isSuccess()) {
                // 404 means the code is unknown or expired; 400 covers both a malformed code and a
                // fingerprint mismatch, so callers cannot tell those two apart.
                when (response.status) {
                    HttpStatusCode.NotFound -> {
                        logger.warn { "Pairing code not found or expired: $code" }
                        throw PairingApiException.CodeNotFound("Pairing code not found or expired")
                    }
                    HttpStatusCode.BadRequest -> {
                        logger.error { "Invalid pairing code or fingerprint mismatch" }
                        throw PairingApiException.InvalidRequest("Invalid pairing code or fingerprint")
                    }
                    else -> {
                        logger.error { "Unexpected status checking pairing: ${response.status}" }
                        throw PairingApiException.NetworkError("Failed to check status: ${response.status}")
                    }
                }
            }

            val result = response.body<PairingStatusResponse>()

            // The screen name is logged only once the status reports the pairing as registered.
            if (result.registered) {
                logger.info { "Pairing complete! Screen name: ${result.screenName}" }
            }

            return result
        } catch (e: PairingApiException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Network error checking pairing status at $url" }
            throw PairingApiException.NetworkError("Network error checking pairing status: ${e.message}", e)
        }
    }

    /**
     * Check whether a registered screen is still registered on the control plane.
     *
     * @param screenId The ID of the registered screen
     * @param deviceFingerprint The device identifier from the initial registration
     * @return RegistrationStatusResponse with the current registration state
     */
    suspend fun checkRegistrationStatus(
        screenId: String,
        deviceFingerprint: String
    ): RegistrationStatusResponse {
        // Unlike the pairing endpoints, these screen paths have no /control segment.
        val url = "$baseUrl/api/vision/screens/$screenId/registration-status"
        logger.debug { "Checking registration status at: $url" }

        try {
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(mapOf("fingerprint" to deviceFingerprint))
            }

            // Every non-2xx status, including 404, is reported as NetworkError here; there is no
            // per-status mapping.
            if (!response.status.isSuccess()) {
                logger.error { "Unexpected status checking registration: ${response.status}" }
                throw PairingApiException.NetworkError("Failed to check status: ${response.status}")
            }

            val result = response.body<RegistrationStatusResponse>()
            logger.info { "Registration status: registered=${result.registered}" }
            return result
        } catch (e: PairingApiException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Network error checking registration status at $url" }
            throw PairingApiException.NetworkError("Network error checking registration: ${e.message}", e)
        }
    }

    /**
     * Best-effort call to the control plane when a device triggers its own unpair.
     *
     * @param screenId The ID of the registered screen
     * @param deviceFingerprint The device identifier from the initial registration
     * @return true if the response indicated success, false otherwise
     */
    suspend fun deviceUnpair(screenId: String, deviceFingerprint: String): Boolean {
        val url = "$baseUrl/api/vision/screens/$screenId/device-unpair"
        logger.info { "Notifying server of device-initiated unpair: $url" }

        // Never throws for HTTP or network failures; any exception or non-2xx status is logged and
        // turned into false.
        return try {
            val response = httpClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(mapOf("fingerprint" to deviceFingerprint))
            }

            if (response.status.isSuccess()) {
                logger.info { "Server acknowledged device unpair" }
                true
            } else {
                logger.warn { "Unexpected response from device unpair: ${response.status}" }
                false
            }
        } catch (e: Exception) {
            logger.warn(e) { "Failed to notify server of device unpair" }
            false
        }
    }
}
