/*
 * Limits how often something may happen: up to capacity uses in a burst, regaining one per
 * refillInterval. tryConsume tops up from the elapsed time on the injectable clock before each
 * attempt.
 */
package com.velsavan.vision.client.heartbeat

import kotlin.math.min
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
class TokenBucket(
    private val capacity: Int = 3,
    private val refillInterval: Duration = 10.seconds,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    private var tokens: Int = capacity
    private var lastRefill: Instant = clock()

    fun tryConsume(): Boolean {
        refill()
        return if (tokens > 0) {
            tokens--
            true
        } else {
            false
        }
    }

    private fun refill() {
        val now = clock()
        val elapsed = now - lastRefill
        // Example: 25s since lastRefill with a 10s interval gives 2 tokens, and moving lastRefill
        // to now drops the leftover 5s.
        val newTokens = (elapsed / refillInterval).toInt()
        if (newTokens > 0) {
            tokens = min(capacity, tokens + newTokens)
            lastRefill = now
        }
    }
}
