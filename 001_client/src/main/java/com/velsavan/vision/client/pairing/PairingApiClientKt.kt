package com.velsavan.vision.client.pairing

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The empty lambda lets KotlinLogging derive the logger name from this file.
 */
private val logger: KLogger = KotlinLogging.logger {}
