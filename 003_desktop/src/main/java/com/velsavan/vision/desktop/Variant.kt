/*
 * Maps each environment to its API URL, MQTT broker URL and home-directory suffix;
 * EnvironmentConfig picks one by name and uses these URLs only when the matching environment
 * variables are unset.
 */
package com.velsavan.vision.desktop

/**
 * Environment variant configurations.
 */
enum class Variant(
    val apiBaseUrl: String,
    val mqttBrokerUrl: String,
    val homeSuffix: String,
) {
    PRODUCTION(
        apiBaseUrl = "https://app.example",
        mqttBrokerUrl = "wss://broker.example/ws/mqtt",
        homeSuffix = "",
    ),
    STAGING(
        apiBaseUrl = "https://app-staging.example",
        mqttBrokerUrl = "wss://mqtt-staging.example/ws",
        homeSuffix = "-staging",
    ),
    DEV(
        apiBaseUrl = "https://app.devhost.example",
        mqttBrokerUrl = "wss://mqtt.devhost.example/ws",
        homeSuffix = "-dev",
    ),
    ;

    companion object {
        /**
         * Matching ignores case, so "PROD" and "Dev" both work; any other name throws, and the
         * exception propagates out of EnvironmentConfig.initialize.
         */
        fun fromString(value: String): Variant =
            when (value.lowercase()) {
                "production", "prod" -> PRODUCTION
                "staging" -> STAGING
                "development", "dev" -> DEV
                else -> throw IllegalArgumentException(
                    "Unknown variant: $value. Use: production, staging, or dev",
                )
            }
    }
}
