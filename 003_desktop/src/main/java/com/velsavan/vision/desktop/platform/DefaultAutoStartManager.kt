/*
 * Supplies the logger used by AutoStartManager and one shared instance built from its defaults,
 * whose executable path is detected once when this file's class is initialized.
 */
@file:JvmName("AutoStartManagerKt")

package com.velsavan.vision.desktop.platform

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

/**
 * Internal so AutoStartManager's methods in this module can log through it without declaring their
 * own logger.
 */
internal val logger: KLogger = KotlinLogging.logger {}

// Default instance using common paths
val DefaultAutoStartManager = AutoStartManager()
