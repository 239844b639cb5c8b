/*
 * Holds the broker address, credentials, client id and the tenant, screen and portal identifiers.
 */
package com.velsavan.vision.client.mqtt

data class MqttClientConfig(
    val brokerUrl: String,
    val username: String,
    val password: String,
    val clientId: String,
    val tenant: String,
    val screenId: String,
    val portalUid: String,
)
