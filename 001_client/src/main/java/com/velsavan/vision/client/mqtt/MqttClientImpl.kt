/*
 * Provides the package logger and a factory that wraps a config in PahoMqttClient.
 */
package com.velsavan.vision.client.mqtt

import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger = KotlinLogging.logger {}

fun createMqttClient(config: MqttClientConfig): MqttClient = PahoMqttClient(config)
