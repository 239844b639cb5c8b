/*
 * Decides whether a fetched release should start an update, based on the current update status and
 * a semantic version comparison.
 */
package com.velsavan.vision.client.update

import com.velsavan.vision.core.model.UpdateStatus
import com.velsavan.vision.core.util.SemVer

object UpdateChecker {
    fun shouldTriggerUpdate(
        remote: LatestRelease,
        currentVersion: String,
        currentState: UpdateState
    ): Boolean {
        // Only the NONE and FAILED statuses let a new update begin; any other status returns
        // false.
        if (currentState.status != UpdateStatus.NONE &&
            currentState.status != UpdateStatus.FAILED) return false
        return SemVer.isNewer(remote.version, currentVersion)
    }
}
