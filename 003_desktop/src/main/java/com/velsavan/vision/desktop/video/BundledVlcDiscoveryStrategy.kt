package com.velsavan.vision.desktop.video

import com.sun.jna.NativeLibrary
import java.io.File
import uk.co.caprica.vlcj.binding.lib.LibC
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.discovery.strategy.NativeDiscoveryStrategy

/**
 * VLC discovery strategy that looks for bundled VLC libraries.
 *
 * Search order:
 * 1. System property "zen.vlc.path"
 * 2. Compose resources directory + "/vlc"
 * 3. app.home system property + "/lib/vlc" or "/vlc"
 * 4. Relative paths: "vlc", "lib/vlc"
 * 5. Returns null if no candidate directory contains the VLC library
 */
internal class BundledVlcDiscoveryStrategy : NativeDiscoveryStrategy {
    /**
     * Holds the directory last returned by discover; stays null when no candidate matched.
     */
    private var discoveredPath: String? = null

    /**
     * Always supported, because discover picks the library file name for the current OS itself.
     */
    override fun supported(): Boolean = true

    override fun discover(): String? {
        // Order matters: the first candidate holding the library wins, so the explicit property
        // overrides every other location.
        val candidatePaths = buildList {
            // 1. Explicit override via system property
            System.getProperty("zen.vlc.path")?.let { add(it) }

            // 2. Compose resources directory
            System.getProperty("compose.application.resources.dir")?.let { add("$it/vlc") }

            // 3. app.home system property
            System.getProperty("app.home")?.let {
                add("$it/lib/vlc")
                add("$it/vlc")
            }

            // 4. Relative paths
            add("vlc")
            // Relative entries resolve against the process working directory.
            add("lib/vlc")
        }

        for (path in candidatePaths) {
            val dir = File(path)
            // Missing candidates are skipped silently and the next one is tried.
            if (dir.exists() && dir.isDirectory) {
                val osName = System.getProperty("os.name").lowercase()
                val libName = when {
                    osName.contains("win") -> "libvlc.dll"
                    osName.contains("mac") -> "libvlc.dylib"
                    else -> "libvlc.so"
                }
                val libFile = File(dir, libName)
                // A directory without the OS-specific libvlc file does not count as a match.
                if (libFile.exists()) {
                    logger.info { "Found bundled VLC at: ${dir.absolutePath}" }
                    discoveredPath = dir.absolutePath
                    return dir.absolutePath
                }
            }
        }

        logger.debug { "No bundled VLC found in candidate paths: $candidatePaths" }
        return null
    }

    override fun onFound(path: String): Boolean {
        // Add native library search paths for JNA
        NativeLibrary.addSearchPath("vlc", path)
        NativeLibrary.addSearchPath("vlccore", path)
        return true
    }

    /**
     * Plugins are optional: returns false when the directory has no plugins folder. The path is
     * set in the process environment, which libVLC reads.
     */
    override fun onSetPluginPath(path: String): Boolean {
        val pluginsDir = File(path, "plugins")
        if (pluginsDir.exists()) {
            logger.info { "Setting VLC_PLUGIN_PATH to: ${pluginsDir.absolutePath}" }
            val set = if (RuntimeUtil.isWindows()) {
                LibC.INSTANCE._putenv("VLC_PLUGIN_PATH=${pluginsDir.absolutePath}")
            } else {
                LibC.INSTANCE.setenv("VLC_PLUGIN_PATH", pluginsDir.absolutePath, 1)
            }
            return set == 0
        }
        return false
    }
}
