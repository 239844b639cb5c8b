package com.velsavan.vision.client.cache

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Top-level logger named from this file, shared by its declarations.
 */
private val logger = KotlinLogging.logger {}
