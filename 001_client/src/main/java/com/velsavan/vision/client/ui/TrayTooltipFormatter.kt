package com.velsavan.vision.client.ui

import com.velsavan.vision.client.mqtt.ConnectionState

object TrayTooltipFormatter {

    /**
     * Builds the system tray tooltip text for the given connection state and playback status.
     */
    fun formatTooltip(connectionState: ConnectionState, playbackStatus: String): String {
        // The when has no else branch, so a new ConnectionState subtype must be added here. Only
        // Connected includes the playback status.
        return when (connectionState) {
            is ConnectionState.Connected -> "Zen Vision - Connected - $playbackStatus"
            is ConnectionState.Connecting -> "Zen Vision - Connecting..."
            is ConnectionState.Disconnected -> "Zen Vision - Disconnected"
            is ConnectionState.AuthenticationFailed -> "Zen Vision - Auth Failed"
            is ConnectionState.Unpaired -> "Zen Vision - Not Paired"
        }
    }
}
