package com.velsavan.vision.client.cache

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementation of [CacheStorageOperations] backed by:
 * - java.nio.file for file operations
 * - Ktor HttpClient (CIO) for downloads
 *
 * Downloads are atomic: data is written to a temp file first, then moved
 * to the final destination. This ensures no partial files are visible.
 */
class CacheStorage(
    private val cacheDir: String,
) : CacheStorageOperations {
    private val httpClient: HttpClient = HttpClient(CIO)

    /**
     * writeText leaves "<path>.tmp" behind if stopped before its move, so a stray cache-index.json
     * temp is cleared at startup.
     */
    init {
        // Ensure cache directory exists on creation
        File(cacheDir).mkdirs()
        // Remove a leftover temp file of the cache index
        File(cacheDir, "cache-index.json.tmp").delete()
    }

    override suspend fun download(
        url: String,
        destPath: String,
    ): Long =
        withContext(Dispatchers.IO) {
            // Paths resolve under cacheDir, and a nested destPath needs its parent directories
            // created first.
            val destFile = File(cacheDir, destPath)
            destFile.parentFile?.mkdirs()

            // Download to a temp file first for atomicity
            val tempFile = File(cacheDir, "$destPath.tmp")

            // The temp file sits beside the destination, so the move stays inside cacheDir.
            try {
                val statement = httpClient.prepareGet(url)
                statement.execute { response ->
                    if (!response.status.isSuccess()) throw IOException("HTTP ${response.status}")
                    tempFile.outputStream().use { output ->
                        response.bodyAsChannel().copyTo(output)
                    }
                }

                // Atomic move: rename temp to destination
                Files.move(
                    tempFile.toPath(),
                    destFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )

                // Size is read after the move, so it reports the bytes now at destPath.
                destFile.length()
            } catch (e: Exception) {
                // Any failure, including the move, removes the partial temp file before
                // rethrowing.
                tempFile.delete()
                throw IOException("Failed to download $url to $destPath", e)
            }
        }

    override suspend fun exists(path: String): Boolean =
        withContext(Dispatchers.IO) {
            File(cacheDir, path).exists()
        }

    override suspend fun delete(path: String): Boolean =
        withContext(Dispatchers.IO) {
            File(cacheDir, path).delete()
        }

    override suspend fun move(
        from: String,
        to: String,
    ): Boolean =
        withContext(Dispatchers.IO) {
            try {
                Files.move(
                    File(cacheDir, from).toPath(),
                    File(cacheDir, to).toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
                true
            } catch (_: IOException) {
                // Only IOException becomes false; other exceptions still propagate.
                false
            }
        }

    override suspend fun fileSize(path: String): Long =
        withContext(Dispatchers.IO) {
            // A missing file yields 0, not an error.
            File(cacheDir, path).length()
        }

    override suspend fun readText(path: String): String? =
        withContext(Dispatchers.IO) {
            val file = File(cacheDir, path)
            // A missing file gives null instead of an exception.
            if (file.exists()) file.readText() else null
        }

    override suspend fun writeText(
        path: String,
        content: String,
    ) {
        withContext(Dispatchers.IO) {
            val file = File(cacheDir, path)
            // Atomic write via temp file
            val temp = File(cacheDir, "$path.tmp")
            temp.writeText(content)
            Files.move(
                temp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    /**
     * Not suspending, so it runs on the caller's thread; usableSpace is 0 if cacheDir does not
     * exist.
     */
    override fun getAvailableSpace(): Long = File(cacheDir).usableSpace
}
