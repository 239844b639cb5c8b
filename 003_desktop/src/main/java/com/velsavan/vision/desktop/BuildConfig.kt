/*
 * Holds the app version as a compile-time constant, inlined wherever it is read.
 */
package com.velsavan.vision.desktop

object BuildConfig {
    const val APP_VERSION = "2.1.1"
}
