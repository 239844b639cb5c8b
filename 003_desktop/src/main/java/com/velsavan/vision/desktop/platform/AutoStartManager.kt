package com.velsavan.vision.desktop.platform

import java.io.File

/**
 * Manages auto-start (launch on login) functionality for the desktop application.
 *
 * **Linux (XDG Autostart)**:
 * - Creates/removes `~/.config/autostart/zen-vision.desktop`
 * - Follows the XDG Autostart Specification
 *
 * **Windows (Registry)**:
 * - Adds/removes entry in `HKCU\Software\Microsoft\Windows\CurrentVersion\Run`
 * - Uses `reg.exe` via command line for simple registry manipulation
 *
 * The class detects the executable path automatically based on the OS and installation.
 *
 * @property autostartDir The autostart directory (Linux only, defaults to ~/.config/autostart)
 * @property appName The application name used for the desktop entry (Linux)
 * @property executablePath The path to the application executable
 */
class AutoStartManager(
    private val autostartDir: File = File(System.getProperty("user.home"), ".config/autostart"),
    private val appName: String = "Zen Vision",
    private val executablePath: String = detectExecutablePath()
) {
    /**
     * The file name is fixed and independent of appName; isEnabled checks only that the file
     * exists, not its content.
     */
    private val desktopFileName = "zen-vision.desktop"
    private val registryValueName = "ZenVision"

    private val desktopFile: File
        get() = File(autostartDir, desktopFileName)

    /**
     * These builders only format strings from their arguments and touch neither files nor the
     * registry.
     */
    companion object {
        // ================================
        // Shared Utilities
        // ================================

        /**
         * Generates the content for a XDG desktop entry file (Linux).
         *
         * @param appName The application name
         * @param executablePath Path to the executable
         * @return The .desktop file content as a string
         */
        fun buildLinuxDesktopEntry(appName: String, executablePath: String): String {
            // trimMargin drops everything up to and including each leading '|', so the entry
            // starts at column 0.
            return """
                |[Desktop Entry]
                |Type=Application
                |Name=$appName
                |Exec=$executablePath
                |Hidden=false
                |NoDisplay=false
                |X-GNOME-Autostart-enabled=true
            """.trimMargin()
        }

        /**
         * Generates the Windows registry add command.
         *
         * @param appName The application name (registry value name)
         * @param executablePath Path to the executable
         * @return The command string for `cmd /c reg add ...`
         */
        fun getWindowsRegistryAddCommand(appName: String, executablePath: String): String {
            // Kotlin turns this into \"path\" inside the outer quotes, so the stored value keeps
            // its own quotes and a path with spaces stays one program, e.g. /d "\"C:\Program
            // Files\ZenVision.exe\"". Of a "java -jar" command line only the jar is quoted.
            val program = executablePath.removePrefix("java -jar ")
            val quotedPath = executablePath.removeSuffix(program) + "\\\"${program}\\\""
            // HKCU is per-user, so writing here needs no admin rights.
            val registryKey = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
            // /f overwrites an existing value without prompting, so enabling again replaces the
            // stored path.
            return "reg add \"$registryKey\" /v \"$appName\" /t REG_SZ /d \"$quotedPath\" /f"
        }

        /**
         * Generates the Windows registry delete command.
         *
         * @param appName The application name (registry value name)
         * @return The command string for `cmd /c reg delete ...`
         */
        fun getWindowsRegistryDeleteCommand(appName: String): String {
            val registryKey = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
            // /f skips the confirmation prompt, which would otherwise wait for input.
            return "reg delete \"$registryKey\" /v \"$appName\" /f"
        }

        // ================================
        // Platform Detection Utilities
        // ================================

        /**
         * Detects the executable path based on the current OS and installation.
         *
         * Detection order:
         * 1. Packaged launcher in the parent directory of `java.home`
         * 2. Uber JAR from build directory (development/run mode)
         * 3. Location of the currently running JAR (fallback)
         * 4. Default fallback
         *
         * @return The detected executable path
         */
        private fun detectExecutablePath(): String {
            // First, try to find a packaged launcher next to the bundled runtime
            val javaHome = System.getProperty("java.home")
            // The launcher is looked for beside the runtime folder, i.e. in the parent of
            // java.home.
            val appDir = File(javaHome).parentFile

            // Check for common launcher names
            val possibleLaunchers = listOf(
                File(appDir, "bin/ZenVision"),      // macOS/Linux packaged
                File(appDir, "ZenVision.exe"),       // Windows packaged
                File(appDir, "bin/zen-vision"),      // Alternative name
            )

            // The first existing candidate wins, in list order.
            val launcher = possibleLaunchers.firstOrNull { it.exists() }
            if (launcher != null) {
                return launcher.absolutePath
            }

            // If no launcher found, try to find the uber JAR (for development/run mode)
            val uberJar = findUberJar()
            if (uberJar != null) {
                logger.info { "Using uber JAR for auto-start: ${uberJar.absolutePath}" }
                // This returns a command line, not a file path; it is written as-is into Exec or
                // the registry value.
                return "java -jar ${uberJar.absolutePath}"
            }

            // Last resort: use the location of the currently running JAR file
            val codeSource = AutoStartManager::class.java.protectionDomain.codeSource
            // URI.getPath decodes escapes, so %20 in the location becomes a space.
            val jarPath = codeSource?.location?.toURI()?.path

            // Running from a class directory yields a path without .jar and falls through.
            if (jarPath != null && jarPath.endsWith(".jar")) {
                return "java -jar $jarPath"
            }

            // Fallback: return a default path
            logger.warn { "Could not detect executable path, using placeholder" }
            // This path is returned even if it does not exist, and enable will register it
            // unchanged.
            return "/usr/bin/zen-vision"
        }

        /**
         * Attempts to find the uber JAR in the build directory.
         *
         * @return The uber JAR file if found, null otherwise
         */
        private fun findUberJar(): File? {
            // Try to find the project root by looking for build/compose/jars
            val codeSourcePath = AutoStartManager::class.java.protectionDomain.codeSource?.location?.toURI()?.path
            val searchRoots = mutableListOf<File>()

            // Add the parents of the code source location (up to 10 levels)
            if (codeSourcePath != null) {
                var dir = File(codeSourcePath)
                // A null parent skips the step, and every later step is skipped too, so this keeps
                // up to 10 ancestors, nearest first; the code source itself is not added.
                repeat(10) {
                    dir = dir.parentFile ?: return@repeat
                    searchRoots.add(dir)
                }
            }

            // Add the working directory
            searchRoots.add(File(System.getProperty("user.dir")))

            // Determine the expected JAR name based on OS
            val jarNamePattern = when {
                isWindows() -> "ZenVision-windows"
                isMac() -> "ZenVision-macos"
                else -> "ZenVision-linux"
            }

            // Roots are tried nearest ancestor first and the working directory last, and the first
            // match wins.
            for (root in searchRoots) {
                // Check for build/compose/jars directory
                val jarsDir = File(root, "build/compose/jars")
                if (jarsDir.exists() && jarsDir.isDirectory) {
                    // listFiles order is not defined, so with several matching jars in one folder
                    // any of them may be picked.
                    val uberJar = jarsDir.listFiles()?.find {
                        it.name.startsWith(jarNamePattern) && it.name.endsWith(".jar")
                    }
                    if (uberJar != null) return uberJar
                }

                // Also check desktop-app/build/compose/jars (in case running from root)
                val desktopJarsDir = File(root, "desktop-app/build/compose/jars")
                if (desktopJarsDir.exists() && desktopJarsDir.isDirectory) {
                    val uberJar = desktopJarsDir.listFiles()?.find {
                        it.name.startsWith(jarNamePattern) && it.name.endsWith(".jar")
                    }
                    if (uberJar != null) return uberJar
                }
            }

            return null
        }

        /**
         * Checks if the current platform is Windows.
         */
        fun isWindows(): Boolean {
            val os = System.getProperty("os.name").lowercase()
            return os.contains("win")
        }

        /**
         * Checks if the current platform is Linux.
         */
        fun isLinux(): Boolean {
            val os = System.getProperty("os.name").lowercase()
            return os.contains("linux")
        }

        /**
         * Checks if the current platform is macOS.
         */
        fun isMac(): Boolean {
            val os = System.getProperty("os.name").lowercase()
            return os.contains("mac")
        }
    }

    // ================================
    // Public API (Platform-Agnostic)
    // ================================

    /**
     * Checks if auto-start is currently enabled.
     * @return true if the autostart entry exists
     */
    fun isEnabled(): Boolean {
        // Only Windows and Linux are handled; any other OS, including macOS, reports false.
        return when {
            isWindows() -> isWindowsAutoStartEnabled()
            isLinux() -> desktopFile.exists()
            else -> false
        }
    }

    /**
     * Enables auto-start by creating the appropriate autostart entry for the current OS.
     */
    fun enable() {
        when {
            isWindows() -> enableWindows()
            isLinux() -> enableLinux()
            else -> logger.warn { "Auto-start not supported on this OS" }
        }
    }

    /**
     * Disables auto-start by removing the appropriate autostart entry for the current OS.
     */
    fun disable() {
        when {
            isWindows() -> disableWindows()
            isLinux() -> disableLinux()
            else -> logger.warn { "Auto-start not supported on this OS" }
        }
    }

    // ================================
    // Linux Implementation (XDG Autostart)
    // ================================

    private fun enableLinux() {
        try {
            // The mkdirs result is ignored; if the folder is missing, writeText throws and the
            // error is logged.
            autostartDir.mkdirs()
            val content = buildLinuxDesktopEntry(appName, executablePath)
            // writeText replaces an existing entry, so enabling again refreshes Exec.
            desktopFile.writeText(content)
            logger.info { "Auto-start enabled: created ${desktopFile.absolutePath}" }
        } catch (e: Exception) {
            logger.error(e) { "Failed to enable auto-start" }
        }
    }

    private fun disableLinux() {
        try {
            // A missing file makes disabling a no-op, so calling it twice is harmless.
            if (desktopFile.exists()) {
                desktopFile.delete()
                logger.info { "Auto-start disabled: removed ${desktopFile.absolutePath}" }
            }
        } catch (e: Exception) {
            logger.error(e) { "Failed to disable auto-start" }
        }
    }

    // ================================
    // Windows Implementation (Registry)
    // ================================

    private fun enableWindows() {
        try {
            // The registry value name is the fixed registryValueName; appName is used only on
            // Linux.
            val command = getWindowsRegistryAddCommand(registryValueName, executablePath)
            executeWindowsCommand(command)
            logger.info { "Auto-start enabled via Windows registry" }
        } catch (e: Exception) {
            logger.error(e) { "Failed to enable auto-start on Windows" }
        }
    }

    private fun disableWindows() {
        try {
            val command = getWindowsRegistryDeleteCommand(registryValueName)
            executeWindowsCommand(command)
            logger.info { "Auto-start disabled via Windows registry" }
        } catch (e: Exception) {
            logger.error(e) { "Failed to disable auto-start on Windows" }
        }
    }

    private fun isWindowsAutoStartEnabled(): Boolean {
        return try {
            val command = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\" /v \"$registryValueName\""
            // cmd /c runs the string and exits; exit code 0 only when reg finds the value, and any
            // failure to start reports false.
            val process = ProcessBuilder("cmd", "/c", command)
                .redirectErrorStream(true)
                .start()
            val exitCode = process.waitFor()
            exitCode == 0 // If query succeeds, the entry exists
        } catch (e: Exception) {
            logger.warn(e) { "Failed to check Windows auto-start status" }
            false
        }
    }

    private fun executeWindowsCommand(command: String) {
        val process = ProcessBuilder("cmd", "/c", command)
            .redirectErrorStream(true)
            .start()

        // Output is read to the end before waitFor so the child cannot stall on a full pipe, and
        // the text can go into the failure message.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()

        // A non-zero exit becomes an exception here; every caller catches it and logs it, so
        // enable and disable never throw.
        if (exitCode != 0) {
            throw RuntimeException("Command failed with exit code $exitCode: $output")
        }
    }
}
