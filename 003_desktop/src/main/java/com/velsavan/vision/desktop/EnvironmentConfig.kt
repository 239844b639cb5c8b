package com.velsavan.vision.desktop

import com.velsavan.vision.core.model.DisplayMode
import io.github.oshai.kotlinlogging.KotlinLogging

internal val configLogger = KotlinLogging.logger {}

/**
 * Centralized environment configuration for the ZenVision desktop client.
 *
 * Handles variant-based switching between production, staging, and development environments.
 * Parameters can be overridden via:
 * - Command line: --variant production|staging|dev
 * - Environment variables: ZEN_VISION_VARIANT, ZEN_API_BASE_URL, ZEN_UPDATE_BASE_URL, MQTT_BROKER_URL, ZEN_VISION_HOME
 *
 * Priority: CLI argument > Environment variable > Default (production)
 */
object EnvironmentConfig {
    /**
     * The active environment, lateinit to enforce that it's not used before initialization.
     */
    lateinit var variant: Variant
        private set

    /**
     * The active API base URL.
     */
    lateinit var apiBaseUrl: String
        private set

    /**
     * Where the update check reads vision/latest.json and the packages.
     */
    lateinit var updateBaseUrl: String
        private set

    /**
     * The active MQTT broker URL.
     */
    lateinit var mqttBrokerUrl: String
        private set

    /**
     * Client home directory.
     */
    lateinit var home: String
        private set

    /**
     * Display mode override from CLI flags (null if not specified).
     */
    var displayModeOverride: DisplayMode? =
        null
        private set

    /**
     * Initialize environment configuration from CLI args and env vars.
     *
     * @param args Command line arguments
     */
    fun initialize(args: Array<String>) {
        // Parse --variant from command line
        val variantIndex = args.indexOf("--variant")
        // Only the first --variant counts. Given as the last argument with no value, it is treated
        // as absent.
        val variantValue =
            if (variantIndex >= 0 && variantIndex + 1 < args.size) {
                args[variantIndex + 1]
            } else {
                null
            }

        // Determine variant: CLI > ENV > default (production)
        val variantString = variantValue ?: System.getenv("ZEN_VISION_VARIANT") ?: "production"
        // An unknown variant throws IllegalArgumentException, so startup stops before any URL or
        // home is set.
        val selectedVariant = Variant.fromString(variantString)
        variant = selectedVariant

        // Apply URL defaults: ENV override > variant default
        apiBaseUrl = System.getenv("ZEN_API_BASE_URL") ?: selectedVariant.apiBaseUrl
        updateBaseUrl = System.getenv("ZEN_UPDATE_BASE_URL") ?: "https://updates.example"
        // Each URL is overridden on its own: setting only MQTT_BROKER_URL keeps the variant's API
        // URL.
        mqttBrokerUrl = System.getenv("MQTT_BROKER_URL") ?: selectedVariant.mqttBrokerUrl

        // Resolve home: ENV override > variant default
        val userHome = System.getProperty("user.home")
        // A blank ZEN_VISION_HOME is ignored. Only a leading ~ is expanded, e.g. "~/zv" becomes
        // "/home/u/zv". The default for STAGING is "$userHome/.zen-vision-staging".
        home =
            System.getenv("ZEN_VISION_HOME")?.takeIf { it.isNotBlank() }?.let { envHome ->
                if (envHome.startsWith("~")) {
                    envHome.replaceFirst("~", userHome)
                } else {
                    envHome
                }
            } ?: "$userHome/.zen-vision${selectedVariant.homeSuffix}"

        // Parse display mode from CLI (--fullscreen, --windowed, --maximized)
        displayModeOverride = parseDisplayMode(args)

        // The URLs are logged so the chosen environment shows at startup.
        configLogger.info {
            "Environment: variant=${variant.name}, api=$apiBaseUrl, updates=$updateBaseUrl, mqtt=$mqttBrokerUrl, home=$home${
                displayModeOverride?.let { ", displayMode=$it" } ?: ""
            }"
        }
    }

    /**
     * Parse display mode from command line arguments.
     *
     * Supports:
     * - --fullscreen: Launch in fullscreen mode
     * - --maximized: Launch in maximized window mode
     * - --windowed: Launch in windowed mode
     *
     * If several flags are given, the last one wins.
     *
     * @return DisplayMode if a display mode flag was found, null otherwise
     */
    internal fun parseDisplayMode(args: Array<String>): DisplayMode? =
        args.mapNotNull { arg ->
            when (arg.lowercase()) {
                "--fullscreen" -> DisplayMode.FULLSCREEN
                "--maximized" -> DisplayMode.MAXIMIZED
                "--windowed" -> DisplayMode.WINDOWED
                else -> null
            }
        }.lastOrNull()
}
