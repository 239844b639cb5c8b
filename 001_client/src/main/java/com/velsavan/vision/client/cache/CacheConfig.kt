/*
 * Cache settings: size limit, directory, download concurrency and an on/off switch, plus an
 * eviction byte target derived from them.
 */
package com.velsavan.vision.client.cache

data class CacheConfig (
    val maxSizeBytes: Long,
    val cacheDir: String,
    val evictionTargetPercent: Float = 0.8f,
    val maxConcurrentDownloads: Int = 3,
    val enabled: Boolean = true
){
    /**
     * Truncates the float product, so 1000 bytes at 0.8 yields 800.
     */
    val evictionTargetBytes: Long
        get() = (maxSizeBytes * evictionTargetPercent).toLong()

    companion object {
        const val DEFAULT_DESKTOP_MAX_SIZE = 10L * 1024 * 1024 * 1024
        const val DEFAULT_ANDROID_MAX_SIZE = 2L * 1024 * 1024 * 1024
    }
}
