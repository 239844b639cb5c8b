/*
 * Checks TokenBucket's defaults with a clock the test moves by hand: three tokens at first, one
 * more every ten seconds.
 */
package com.velsavan.vision.client.heartbeat

import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TokenBucketTest {
    @Test
    fun `allows a burst of three, then one per ten seconds`() {
        var now = Instant.fromEpochSeconds(1_000)
        // The lambda reads now on every call, so moving now moves the bucket's time.
        val bucket = TokenBucket(clock = { now })

        assertEquals(listOf(true, true, true, false), List(4) { bucket.tryConsume() })

        // Nine seconds is short of a refill; the tenth second adds exactly one token.
        now += 9.seconds
        assertEquals(false, bucket.tryConsume())
        now += 1.seconds
        assertEquals(listOf(true, false), List(2) { bucket.tryConsume() })

        // A long pause refills only up to capacity.
        now += 600.seconds
        assertEquals(listOf(true, true, true, false), List(4) { bucket.tryConsume() })
    }
}
