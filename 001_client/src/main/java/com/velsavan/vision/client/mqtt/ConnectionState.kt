/*
 * Closed set of states an MQTT client reports, including authentication failure and an unpaired
 * state.
 */
package com.velsavan.vision.client.mqtt

sealed class ConnectionState {
    data object Disconnected : ConnectionState()
    data object Connecting : ConnectionState()
    data object Connected : ConnectionState()
    data object AuthenticationFailed : ConnectionState()
    data object Unpaired : ConnectionState()
}
