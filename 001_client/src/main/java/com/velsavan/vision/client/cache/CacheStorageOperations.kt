package com.velsavan.vision.client.cache

/** Abstracted storage operations. */
interface CacheStorageOperations {
    /**
     * @return the number of bytes downloaded
     */
    suspend fun download(
        url: String,
        destPath: String,
    ): Long

    suspend fun exists(path: String): Boolean

    suspend fun delete(path: String): Boolean

    suspend fun move(
        from: String,
        to: String,
    ): Boolean

    suspend fun fileSize(path: String): Long

    /**
     * Returns null when no file exists at path, so a missing file differs from an empty one.
     */
    suspend fun readText(path: String): String?

    suspend fun writeText(
        path: String,
        content: String,
    )

    /** Available disk space in bytes. */
    fun getAvailableSpace(): Long
}
