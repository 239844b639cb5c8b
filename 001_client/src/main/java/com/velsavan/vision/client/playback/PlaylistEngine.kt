package com.velsavan.vision.client.playback

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * The empty lambda names this logger from this file; it is visible only here.
 */
private val logger = KotlinLogging.logger {}
