package com.velsavan.vision.client.update

import kotlinx.coroutines.flow.StateFlow

/**
 * Gestor de actualizaciones OTA.
 */
interface UpdateManager {
    /**
     * Gestiona el ciclo de vida de una actualización a la versión indicada.
     */
    suspend fun handleUpdateCommand(
        version: String,
        downloadUrl: String,
        mandatory: Boolean,
        scheduledAt: Long?,
        expectedChecksum: String? = null
    )

    /**
     * Cancela la actualización en curso.
     */
    fun cancelUpdate()

    /**
     * Estado reactivo del proceso de actualización.
     */
    val state: StateFlow<UpdateState>
}
