package com.velsavan.vision.desktop

import androidx.compose.ui.window.application
import com.velsavan.vision.desktop.browser.JcefManager
import io.github.oshai.kotlinlogging.KotlinLogging

internal val logger = KotlinLogging.logger {}

/* Application startup time in epoch milliseconds */
internal val appStartTime = System.currentTimeMillis()

/**
 * Application entry point.
 *
 * Parses command-line arguments for environment configuration:
 * - --variant production|staging|dev
 * - --fullscreen, --maximized, --windowed
 *
 * Configuration priority: CLI argument > Environment variable > Default
 */
fun main(args: Array<String> = emptyArray()) {
    // Must run before anything reads EnvironmentConfig's lateinit properties, which throw until
    // assigned.
    EnvironmentConfig.initialize(args)

    // Pre-initialize JCEF
    logger.info { "Pre-initializing JCEF..." }
    // A JCEF failure does not stop startup. The retry is started and the UI launches anyway.
    JcefManager.initialize(AppPaths.jcef).onFailure { error ->
        logger.error(error) { "Failed to initialize JCEF" }
        // Continue anyway and start the retry loop
        JcefManager.startRetry(AppPaths.jcef)
    }
    AppPaths.logHomeDirectory()
    application(content = MainActions.applicationContent)
}
