package com.velsavan.vision.client.pairing

/**
 * Exception thrown when pairing API call fails.
 */
sealed class PairingApiException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** Pairing code not found */
    class CodeNotFound(message: String) : PairingApiException(message)

    /** Invalid request */
    class InvalidRequest(message: String) : PairingApiException(message)

    /** Rate limit exceeded */
    class RateLimitExceeded(message: String) : PairingApiException(message)

    /** Network error */
    class NetworkError(message: String, cause: Throwable? = null) : PairingApiException(message, cause)
}
