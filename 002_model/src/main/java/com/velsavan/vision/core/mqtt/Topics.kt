/*
 * Builds MQTT topic strings from a tenant and a screen or group id. Each per-screen topic appends
 * one suffix to the shared screen prefix.
 */
package com.velsavan.vision.core.mqtt

/**
 * MQTT topics: every screen has its own under its tenant, `vision/{tenant}/screens/{screenId}/...`,
 * and a group's commands go to `vision/{tenant}/groups/{groupId}/commands`.
 */
object Topics {
    /**
     * For tenant t and screen s, playback(t, s) gives vision/t/screens/s/playback.
     */
    private fun screen(tenant: String, screenId: String) = "vision/$tenant/screens/$screenId"

    fun commands(tenant: String, screenId: String) = "${screen(tenant, screenId)}/commands"
    fun groupCommands(tenant: String, groupId: String) = "vision/$tenant/groups/$groupId/commands"
    fun events(tenant: String, screenId: String) = "${screen(tenant, screenId)}/events"
    fun screenConfig(tenant: String, screenId: String) = "${screen(tenant, screenId)}/config"
    fun heartbeat(tenant: String, screenId: String) = "${screen(tenant, screenId)}/heartbeat"
    fun playback(tenant: String, screenId: String) = "${screen(tenant, screenId)}/playback"
}
