package com.velsavan.vision.client.pairing

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * File-private logger, named from the enclosing file by the empty lambda.
 */
private val logger = KotlinLogging.logger {}
