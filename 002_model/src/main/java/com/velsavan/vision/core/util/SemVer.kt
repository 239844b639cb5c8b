/*
 * Decides whether one semantic version string is newer than another, for update checks.
 */
package com.velsavan.vision.core.util

/**
 * Semantic versions `MAJOR.MINOR.PATCH[-prerelease][+build]`, with an optional leading `v`.
 */
object SemVer {
    private val pattern = Regex("""^v?(\d+)\.(\d+)\.(\d+)(-[0-9A-Za-z.-]+)?(\+[0-9A-Za-z.-]+)?$""")

    /**
     * True only when [remote] is a higher version than [current]. A version that does not parse is
     * never newer. A release is newer than its own pre-release; build metadata is ignored.
     */
    fun isNewer(remote: String, current: String): Boolean {
        val r = pattern.matchEntire(remote.trim()) ?: return false
        val c = pattern.matchEntire(current.trim()) ?: return false
        for (i in 1..3) {
            // Parts are compared as BigInteger, numerically and without overflow, so 10 beats 9
            // when comparing 2.10.0 with 2.9.9.
            val cmp = r.groupValues[i].toBigInteger().compareTo(c.groupValues[i].toBigInteger())
            if (cmp != 0) return cmp > 0
        }
        // When the numbers are equal, only a release against a pre-release counts as newer. Two
        // pre-releases are never ordered, so 2.2.0-beta.2 is not newer than 2.2.0-beta.1.
        return r.groupValues[4].isEmpty() && c.groupValues[4].isNotEmpty()
    }
}
