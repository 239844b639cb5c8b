package com.velsavan.vision.desktop

import ch.qos.logback.core.PropertyDefinerBase

/**
 * Defines the log home directory from the ZEN_VISION_HOME environment variable,
 * falling back to ~/.zen-vision, for use as a logback property.
 */
class LogPathDefiner : PropertyDefinerBase() {
    override fun getPropertyValue(): String {
        // Same resolution as EnvironmentConfig.home, but without the variant suffix, so staging
        // and dev logs share ~/.zen-vision unless ZEN_VISION_HOME is set.
        return System.getenv("ZEN_VISION_HOME")
            ?.takeIf { it.isNotBlank() }
            ?.let {
                if (it.startsWith("~")) {
                    it.replaceFirst("~", System.getProperty("user.home"))
                } else {
                    it
                }
            }
            ?: "${System.getProperty("user.home")}/.zen-vision"
    }
}
