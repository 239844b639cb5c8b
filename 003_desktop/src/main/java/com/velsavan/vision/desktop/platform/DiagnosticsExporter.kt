/*
 * Gives the desktop app two support actions: showing the log directory in the platform's file
 * manager, and packing the log directory's regular files plus a generated text report of JVM, OS
 * and hardware details into a timestamped zip under the user's Desktop folder. openLogsFolder
 * tries java.awt.Desktop first and falls back to a command chosen from the os.name property.
 * exportDiagnostics streams the logs into the zip before appending the report from
 * collectSystemInfo, then returns the zip, or null after deleting the partial file. Failures while
 * opening or writing are logged rather than thrown.
 */
package com.velsavan.vision.desktop.platform

import com.velsavan.vision.desktop.AppPaths
import java.awt.Desktop
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import oshi.SystemInfo
import oshi.hardware.HardwareAbstractionLayer
import oshi.software.os.OperatingSystem

/**
 * Utility for opening logs folder and exporting diagnostics bundles.
 *
 * Features:
 * - Open logs folder in system file manager
 * - Export diagnostics bundle (logs + system info) to desktop
 */
object DiagnosticsExporter {
    /**
     * Opens the logs folder in the system file manager.
     */
    fun openLogsFolder() {
        val logsDir = File(AppPaths.logs)
        // Creating the directory first lets the file manager open it even before any log has been
        // written.
        logsDir.mkdirs()

        try {
            // Where the AWT Desktop API is unsupported, this throws, which routes control to the
            // command fallback.
            Desktop.getDesktop().open(logsDir)
            logger.info { "Opened logs folder: ${logsDir.absolutePath}" }
        } catch (e: Exception) {
            logger.error(e) { "Failed to open logs folder" }
            // Try fallback
            openFolderFallback(logsDir)
        }
    }

    /**
     * Exports diagnostics bundle to user's desktop.
     * Includes: all log files + system information.
     *
     * @return The created zip file, or null if export failed
     */
    fun exportDiagnostics(): File? {
        // The pattern gives second precision, so two exports in the same second get the same name,
        // and the later one overwrites the earlier.
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        // The folder is built from user.home rather than asked of the OS, so a relocated desktop
        // gets a new Desktop directory instead.
        val desktopDir = File(System.getProperty("user.home"), "Desktop")

        // Create Desktop folder if it doesn't exist
        if (!desktopDir.exists()) {
            desktopDir.mkdirs()
        }

        val zipFile = File(desktopDir, "zen-vision-diagnostics-$timestamp.zip")

        try {
            // use closes the stream even when an entry fails, so the handle is released before the
            // catch deletes the file.
            ZipOutputStream(zipFile.outputStream()).use { zip ->
                // Add log files
                val logsDir = File(AppPaths.logs)
                if (logsDir.exists()) {
                    // listFiles returns null when the path can't be listed, and the ?. chain then
                    // skips log copying; subdirectories are filtered out, so only top-level files
                    // are bundled.
                    logsDir
                        .listFiles()
                        ?.filter { it.isFile }
                        ?.forEach { logFile ->
                            zip.putNextEntry(ZipEntry("logs/${logFile.name}"))
                            // The inner use closes only the log's input stream, leaving the zip
                            // open for the next entry.
                            logFile.inputStream().use { it.copyTo(zip) }
                            zip.closeEntry()
                        }
                }

                // Add system info
                zip.putNextEntry(ZipEntry("system-info.txt"))
                collectSystemInfo().toByteArray().also { zip.write(it) }
                zip.closeEntry()
            }

            logger.info { "Diagnostics exported to: ${zipFile.absolutePath}" }
            return zipFile
        } catch (e: Exception) {
            logger.error(e) { "Failed to export diagnostics" }
            // Removing the partial archive leaves no truncated zip behind, so null is the caller's
            // only sign of failure.
            zipFile.delete()
            return null
        }
    }

    /**
     * Collects system information for diagnostics.
     */
    private fun collectSystemInfo(): String =
        buildString {
            appendLine("=== Zen Vision Diagnostics ===")
            appendLine("Generated: ${LocalDateTime.now()}")
            appendLine()

            // Application info
            appendLine("--- Application ---")
            appendLine("Home directory: ${AppPaths.home}")
            appendLine("Logs directory: ${AppPaths.logs}")
            appendLine()

            // JVM info
            appendLine("--- JVM ---")
            appendLine("Java version: ${System.getProperty("java.version")}")
            appendLine("Java vendor: ${System.getProperty("java.vendor")}")
            appendLine("Java home: ${System.getProperty("java.home")}")
            // Dividing by 1024 twice truncates to whole MiB, e.g. 536870912 bytes prints 512MB and
            // anything under 1 MiB prints 0MB.
            appendLine("Max memory: ${Runtime.getRuntime().maxMemory() / 1024 / 1024}MB")
            appendLine("Total memory: ${Runtime.getRuntime().totalMemory() / 1024 / 1024}MB")
            appendLine("Free memory: ${Runtime.getRuntime().freeMemory() / 1024 / 1024}MB")
            appendLine()

            // OS info
            appendLine("--- Operating System ---")
            appendLine("OS: ${System.getProperty("os.name")}")
            appendLine("OS version: ${System.getProperty("os.version")}")
            appendLine("OS arch: ${System.getProperty("os.arch")}")
            appendLine()

            // Hardware info
            try {
                val si = SystemInfo()
                val hw: HardwareAbstractionLayer = si.hardware
                val os: OperatingSystem = si.operatingSystem

                appendLine("--- Hardware ---")
                appendLine("Processor: ${hw.processor.processorIdentifier.name}")
                appendLine("Physical cores: ${hw.processor.physicalProcessorCount}")
                appendLine("Logical cores: ${hw.processor.logicalProcessorCount}")
                appendLine("Total memory: ${hw.memory.total / 1024 / 1024}MB")
                appendLine("Available memory: ${hw.memory.available / 1024 / 1024}MB")
                appendLine()

                appendLine("--- Displays ---")
                // Displays are numbered from 0, and only each one's EDID length is reported.
                hw.displays.forEachIndexed { i, display ->
                    appendLine("Display $i: ${display.edid.size} bytes EDID")
                }
                appendLine()

                appendLine("--- System Uptime ---")
                appendLine("Uptime: ${os.systemUptime} seconds")
            } catch (e: Exception) {
                appendLine("Failed to collect hardware info: ${e.message}")
            }
        }

    /**
     * Fallback for opening folder when Desktop fails to open it.
     */
    private fun openFolderFallback(dir: File) {
        // Lowercasing makes the checks case-insensitive, so "Windows 11" matches "win", "Mac OS X"
        // matches "mac", and Linux or anything else falls through to xdg-open.
        val os = System.getProperty("os.name").lowercase()
        try {
            val command =
                when {
                    os.contains("win") -> arrayOf("explorer", dir.absolutePath)
                    os.contains("mac") -> arrayOf("open", dir.absolutePath)
                    else -> arrayOf("xdg-open", dir.absolutePath)
                }
            // The array form passes the path as one argument despite spaces; the exit status is
            // not awaited, so the success log only means the process started.
            Runtime.getRuntime().exec(command)
            logger.info { "Opened logs folder via fallback command" }
        } catch (e: Exception) {
            logger.error(e) { "Fallback folder open also failed" }
        }
    }
}
