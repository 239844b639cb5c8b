package com.velsavan.vision.desktop.update

import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * File-private, so this logger is separate from the internal logger shared by the video package.
 */
private val logger = KotlinLogging.logger {}
