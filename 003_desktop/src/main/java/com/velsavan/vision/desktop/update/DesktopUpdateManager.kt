/*
 * Downloads and installs an MSIX update package on command, and publishes each stage through a
 * state flow that observers read. handleUpdateCommand checks the download host and version, waits
 * for an optional scheduled time, and downloads with retries through downloadMsix. It then checks
 * the optional SHA-256 checksum and installs with retries through installMsix. Before the install
 * starts, spawnRelaunchProcess launches a detached PowerShell script that reopens the app once the
 * new package is present. All files are kept in one updates directory under the app home, and
 * msixFileFor confines every package path to that directory.
 */
package com.velsavan.vision.desktop.update

import com.velsavan.vision.client.update.UpdateManager
import com.velsavan.vision.client.update.UpdateState
import com.velsavan.vision.core.model.UpdateStatus
import com.velsavan.vision.desktop.AppPaths
import com.velsavan.vision.desktop.EnvironmentConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

private val logger = KotlinLogging.logger {}

/**
 * The download URL's host must exactly equal one of these entries, checked with Set.contains. By
 * default the set holds a fixed host and the host of the configured update base URL.
 */
class DesktopUpdateManager(
    private val allowedDomains: Set<String> = setOf("downloads.example", URI.create(EnvironmentConfig.updateBaseUrl).host),
) : UpdateManager {

    /**
     * Every stage assigns a whole new UpdateState rather than a copy, so progress and errorMessage
     * from an earlier stage are cleared. The one exception is the progress updates during a
     * download.
     */
    private val _state = MutableStateFlow(UpdateState())
    override val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * The directory is created when the manager is constructed, so downloads and the relaunch
     * script can be written into it straight away.
     */
    private val updatesDir = File(AppPaths.home, "updates").also { it.mkdirs() }
    /**
     * Each new update command overwrites this field, so cancelUpdate only reaches the most recent
     * command.
     */
    private var updateJob: Job? = null

    override suspend fun handleUpdateCommand(
        version: String,
        downloadUrl: String,
        mandatory: Boolean,
        scheduledAt: Long?,
        expectedChecksum: String?,
    ) = coroutineScope {
        // The update runs in this scope's job, so cancelUpdate stops it and not the caller.
        updateJob = coroutineContext[Job]
        logger.info { "Received update command: version=$version, mandatory=$mandatory, scheduledAt=$scheduledAt" }

        // URI.create throws on a malformed URL before the try block, so that error reaches the
        // caller instead of being reported as FAILED. A URL with no host yields a null host, which
        // never matches the set.
        val uri = URI.create(downloadUrl)
        val host = uri.host
        if (!allowedDomains.contains(host)) {
            val error = "Rejected update: domain '$host' not in allowed list $allowedDomains"
            logger.error { error }
            _state.value = UpdateState(
                status = UpdateStatus.FAILED,
                targetVersion = version,
                errorMessage = error,
            )
            return@coroutineScope
        }

        // A version that would place the file outside the updates directory is rejected before any
        // state is published or any network request is made.
        if (msixFileFor(version) == null) {
            val error = "Rejected update: invalid version '$version'"
            logger.error { error }
            _state.value = UpdateState(
                status = UpdateStatus.FAILED,
                targetVersion = version,
                errorMessage = error,
            )
            return@coroutineScope
        }

        _state.value = UpdateState(
            status = UpdateStatus.AVAILABLE,
            targetVersion = version,
        )

        // scheduledAt is compared with epoch milliseconds, so a time already in the past starts
        // the update immediately.
        if (scheduledAt != null) {
            val now = System.currentTimeMillis()
            val delayMs = scheduledAt - now
            if (delayMs > 0) {
                logger.info { "Update scheduled for ${delayMs}ms from now, waiting..." }
                delay(delayMs)
            }
        }

        try {
            var msixFile: File? = null
            // This runs one initial attempt plus one retry per delay entry, so four attempts in
            // total. The waits between them are 30 s, 120 s and 600 s, and the last failure is
            // rethrown to the outer catch.
            for (attempt in 0..DOWNLOAD_RETRY_DELAYS.size) {
                try {
                    _state.value = UpdateState(
                        status = UpdateStatus.DOWNLOADING,
                        targetVersion = version,
                        progress = 0f,
                    )
                    msixFile = downloadMsix(version, downloadUrl)
                    break
                } catch (e: Exception) {
                    // The possibly truncated file must be removed, because downloadMsix reuses any
                    // existing file and would otherwise skip the retry.
                    val partialFile = msixFileFor(version)
                    if (partialFile != null && partialFile.exists()) {
                        partialFile.delete()
                        logger.debug { "Cleaned up partial download: ${partialFile.absolutePath}" }
                    }
                    if (attempt < DOWNLOAD_RETRY_DELAYS.size) {
                        val retryDelay = DOWNLOAD_RETRY_DELAYS[attempt]
                        logger.warn(e) { "Download attempt ${attempt + 1} failed, retrying in ${retryDelay}ms" }
                        delay(retryDelay)
                    } else {
                        throw e
                    }
                }
            }

            _state.value = UpdateState(
                status = UpdateStatus.DOWNLOADED,
                targetVersion = version,
            )

            // Checksum validation
            if (expectedChecksum != null && msixFile != null) {
                // Without an expected checksum, the downloaded file is installed unverified. The
                // comparison ignores case because computeSha256 produces lowercase hex.
                val actualChecksum = computeSha256(msixFile)
                if (!actualChecksum.equals(expectedChecksum, ignoreCase = true)) {
                    val error = "Checksum mismatch for ${msixFile.name}: expected=$expectedChecksum, actual=$actualChecksum"
                    logger.error { error }
                    msixFile.delete()
                    _state.value = UpdateState(
                        status = UpdateStatus.FAILED,
                        targetVersion = version,
                        errorMessage = error,
                    )
                    return@coroutineScope
                }
                logger.info { "Checksum verified for ${msixFile.name}" }
            }

            // The install is tried twice at most, with a five-minute wait between tries.
            for (attempt in 0 until MAX_INSTALL_ATTEMPTS) {
                try {
                    _state.value = UpdateState(
                        status = UpdateStatus.INSTALLING,
                        targetVersion = version,
                    )
                    // msixFile is non-null here, because the download loop either breaks after
                    // assigning it or rethrows.
                    installMsix(msixFile!!, version)
                    _state.value = UpdateState(
                        status = UpdateStatus.PENDING_RESTART,
                        targetVersion = version,
                    )
                    logger.info { "Update installed, pending restart" }
                    break
                } catch (e: Exception) {
                    if (attempt < MAX_INSTALL_ATTEMPTS - 1) {
                        logger.warn(e) { "Install attempt ${attempt + 1} failed, retrying in ${INSTALL_RETRY_DELAY}ms" }
                        delay(INSTALL_RETRY_DELAY)
                    } else {
                        throw e
                    }
                }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled update is not reported as FAILED and
            // the coroutine can stop.
            if (e is CancellationException) throw e
            logger.error(e) { "Update failed for version $version" }
            _state.value = UpdateState(
                status = UpdateStatus.FAILED,
                targetVersion = version,
                errorMessage = e.message,
            )
        }
    }

    /**
     * Resets the state to the default UpdateState whether or not an update was running.
     */
    override fun cancelUpdate() {
        updateJob?.cancel()
        updateJob = null
        _state.value = UpdateState()
        logger.info { "Update cancelled" }
    }

    private suspend fun downloadMsix(version: String, downloadUrl: String): File = withContext(Dispatchers.IO) {
        val targetFile = msixFileFor(version)
            ?: throw IllegalArgumentException("Invalid update version: $version")

        // A file that already exists is returned without any network request. Checksum validation
        // still runs on it afterwards.
        if (targetFile.exists()) {
            logger.info { "MSIX already downloaded: ${targetFile.absolutePath}" }
            return@withContext targetFile
        }

        logger.info { "Downloading MSIX from $downloadUrl to ${targetFile.absolutePath}" }

        val client = HttpClient.newHttpClient()
        val request = HttpRequest.newBuilder()
            .uri(URI.create(downloadUrl))
            .GET()
            .build()

        val response = client.send(
            request,
            HttpResponse.BodyHandlers.ofInputStream(),
        )

        // Only status 200 counts as success. Any other status throws, which leads to cleanup and a
        // retry.
        if (response.statusCode() != 200) {
            throw RuntimeException("Download failed with status ${response.statusCode()}")
        }

        // If Content-Length is missing, totalBytes is -1 and progress stays at 0. For example,
        // 4096 bytes read of 8192 gives progress 0.5.
        val totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L)
        var bytesRead = 0L

        response.body().use { input ->
            FileOutputStream(targetFile).use { output ->
                val buffer = ByteArray(8192)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    // The read runs inside withContext on the IO dispatcher, so checking here lets
                    // a cancellation stop the download between buffers.
                    ensureActive()
                    output.write(buffer, 0, read)
                    bytesRead += read
                    if (totalBytes > 0) {
                        _state.value = _state.value.copy(
                            progress = bytesRead.toFloat() / totalBytes.toFloat(),
                        )
                    }
                }
            }
        }

        logger.info { "Downloaded MSIX: ${targetFile.length()} bytes" }
        targetFile
    }

    private fun msixFileFor(version: String): File? {
        val file = File(updatesDir, "ZenVision-$version.msix")
        return try {
            // The canonical parent must be the updates directory itself. For example, version
            // "a/b" gives the parent ZenVision-a and returns null. An IOException during
            // canonicalization also returns null.
            if (file.canonicalFile.parentFile == updatesDir.canonicalFile) file else null
        } catch (e: IOException) {
            null
        }
    }

    private fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }
        // Each digest byte becomes two lowercase hex digits, so 32 bytes give a 64-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * The relaunch process is spawned before Add-AppxPackage runs, so it is already running if the
     * install forces the app to shut down.
     */
    private suspend fun installMsix(msixFile: File, version: String): Boolean = withContext(Dispatchers.IO) {
        logger.info { "Installing MSIX: ${msixFile.absolutePath}" }

        // Spawn a detached PowerShell process that relaunches the app via its AUMID
        // once the package of this version is installed.
        spawnRelaunchProcess(version)

        // Single quotes are doubled so the path stays one PowerShell string literal.
        val quotedPath = msixFile.absolutePath.replace("'", "''")
        val process = ProcessBuilder(
            "powershell.exe", "-Command",
            "Add-AppxPackage -Path '$quotedPath' -ForceApplicationShutdown",
        )
            .redirectErrorStream(true)
            .start()

        // The merged output is read to the end before waitFor, so the child cannot block on a full
        // pipe, and the text goes into the failure message.
        val output = process.inputStream.bufferedReader().readText()
        val exitCode = process.waitFor()

        if (exitCode != 0) {
            throw RuntimeException("MSIX install failed (exit code $exitCode): $output")
        }

        logger.info { "MSIX install completed successfully" }
        // The package is deleted only after a successful install, so a later command with the same
        // version downloads it again.
        msixFile.delete()
    }

    private fun spawnRelaunchProcess(version: String) {
        // Write a PS1 script that the detached process will run.
        val scriptFile = File(updatesDir, "relaunch.ps1")
        // Backslashes become forward slashes in the path the script uses to remove itself.
        val escapedPath = scriptFile.absolutePath.replace("\\", "/")

        // The script waits 5 s, then polls every 2 s for up to 30 s until the package is
        // installed. It then opens the app through the shell AppsFolder entry and deletes itself.
        scriptFile.writeText(buildString {
            appendLine("\$ErrorActionPreference = 'SilentlyContinue'")
            appendLine("Start-Sleep -Seconds 5")
            appendLine("\$maxWait = 30")
            appendLine("\$waited = 0")
            appendLine("while (\$waited -lt \$maxWait) {")
            appendLine("    \$pkg = Get-AppxPackage -Name 'ZenGlobal.ZenVision' 2>${'$'}null")
            // The cast to version compares numerically, so an installed version equal to or newer
            // than the target ends the wait. Single quotes in the version are doubled to keep the
            // literal intact.
            appendLine("    if (\$pkg -and [version]\$pkg.Version -ge [version]'${version.replace("'", "''")}') { break }")
            appendLine("    Start-Sleep -Seconds 2")
            appendLine("    \$waited += 2")
            appendLine("}")
            appendLine("\$pkg = Get-AppxPackage -Name 'ZenGlobal.ZenVision'")
            appendLine("if (\$pkg) {")
            appendLine("    \$aumid = \$pkg.PackageFamilyName + '!ZenVision'")
            appendLine("    Start-Process 'explorer.exe' \"shell:AppsFolder\\${'$'}aumid\"")
            appendLine("}")
            // Clean up the script file
            appendLine("Remove-Item -Path '${escapedPath.replace("'", "''")}' -Force -ErrorAction SilentlyContinue")
        })

        logger.info { "Wrote relaunch script: ${scriptFile.absolutePath}" }

        // start /b runs PowerShell without waiting for it. Output is discarded and stdin is
        // closed, so nothing here keeps a handle on the script process.
        ProcessBuilder(
            "cmd", "/c", "start", "/b", "powershell.exe",
            "-WindowStyle", "Hidden",
            "-ExecutionPolicy", "Bypass",
            "-File", scriptFile.absolutePath,
        )
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
            .outputStream.close()

        logger.info { "Spawned detached relaunch process" }
    }

    companion object {
        /**
         * Each entry is the wait in milliseconds before the next download attempt, so the list
         * size also sets the number of retries.
         */
        private val DOWNLOAD_RETRY_DELAYS = listOf(30_000L, 120_000L, 600_000L)
        private const val MAX_INSTALL_ATTEMPTS = 2
        private const val INSTALL_RETRY_DELAY = 300_000L // 5 minutes
    }
}
