/*
 * Immutable snapshot of an update's status, target version, progress and error message, defaulting
 * to an idle state.
 */
package com.velsavan.vision.client.update

import com.velsavan.vision.core.model.UpdateStatus

data class UpdateState(
    val status: UpdateStatus = UpdateStatus.NONE,
    val targetVersion: String? = null,
    val progress: Float = 0f,
    val errorMessage: String? = null
)
