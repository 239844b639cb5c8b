package com.velsavan.vision.desktop.platform

import java.util.concurrent.TimeUnit

/**
 * Runtime detection for system tray capabilities across Linux desktop environments.
 *
 * Platform-specific behavior:
 * - Linux: Detects if org.kde.StatusNotifierWatcher is available
 * - macOS: Always uses AWT tray (JCEF compatibility)
 * - Windows/other: Always uses native tray
 */
object TraySupport {
    /**
     * Lazily detects if a native SNI (StatusNotifierItem) host exists on the D-Bus session bus.
     * This queries org.freedesktop.DBus.NameHasOwner for org.kde.StatusNotifierWatcher.
     */
    private val sniHostAvailable: Boolean by lazy {
        // This runs once per process. The result, including a false from a timeout or an error, is
        // reused by every later call.
        detectSniHost()
    }

    /**
     * @return true if native tray can be used, false to fall back to AWT tray
     */
    fun hasNativeSniHost(): Boolean = sniHostAvailable

    private fun detectSniHost(): Boolean {
        val os = System.getProperty("os.name").lowercase()

        // macOS: Always use AWT tray (JCEF compatibility)
        if (os.contains("mac")) {
            logger.info { "macOS detected, using AWT tray with Compose popup (JCEF compatibility)" }
            return false
        }

        // Windows and other non-Linux platforms: Always use native tray
        if (!os.contains("linux")) {
            logger.info { "Non-Linux platform detected, using native tray" }
            return true
        }

        // If dbus-send is absent, start throws and the catch reports no host.
        return try {
            val process =
                ProcessBuilder(
                    "dbus-send",
                    "--session",
                    "--print-reply",
                    "--dest=org.freedesktop.DBus",
                    "/org/freedesktop/DBus",
                    "org.freedesktop.DBus.NameHasOwner",
                    "string:org.kde.StatusNotifierWatcher",
                ).redirectErrorStream(true)
                    .start()

            // The wait is bounded so a hung session bus cannot stall startup. A timeout counts as
            // no host.
            val completed = process.waitFor(3, TimeUnit.SECONDS)
            if (!completed) {
                process.destroyForcibly()
                logger.warn { "dbus-send timed out checking for SNI host, falling back to AWT tray" }
                return false
            }

            val output = process.inputStream.bufferedReader().readText()
            // Stderr is merged into this stream, and only the literal "boolean true" of a
            // NameHasOwner reply counts as a host.
            val hasHost = output.contains("boolean true")

            if (hasHost) {
                logger.info { "Native SNI host detected (org.kde.StatusNotifierWatcher), using ComposeNativeTray" }
            } else {
                logger.info { "No native SNI host found, using AWT/XEmbed tray fallback" }
            }
            hasHost
        } catch (e: Exception) {
            logger.warn(e) { "Failed to detect SNI host, falling back to AWT tray" }
            false
        }
    }
}
