/*
 * Stateless helper that turns a reconnect attempt number, counted from one, into the wait before
 * the next retry.
 */
package com.velsavan.vision.client.mqtt

import kotlin.math.pow
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

object ReconnectStrategy {
    val initialDelay = 1.seconds
    val maxDelay = 60.seconds
    val multiplier = 2.0

    // Exponential backoff capped at maxDelay, plus up to 25% random jitter.
    fun delayForAttempt(attempt: Int): Duration {
        // For example, attempt 1 gives 1000 ms and attempt 3 gives 4000 ms; from attempt 7 on,
        // 64000 is cut to 60000.
        val baseMs = (initialDelay.inWholeMilliseconds * multiplier.pow(attempt - 1))
            .toLong()
            .coerceAtMost(maxDelay.inWholeMilliseconds)
        // The +1 keeps the exclusive upper bound positive; with the 60000 ms cap, the total can
        // reach 75000 ms.
        val jitterMs = Random.nextLong(0, baseMs / 4 + 1)
        return (baseMs + jitterMs).milliseconds
    }
}
