/*
 * Builds release platform keys from JVM os and arch values by normalising an OS prefix and an
 * architecture alias.
 */
package com.velsavan.vision.core.model

/**
 * Release platform keys in the form `os-arch`, such as `windows-amd64` or `linux-arm64`.
 */
object PlatformKeys {
    /** Maps the JVM's os.name and os.arch to a key; null when either is not one a release targets. */
    fun fromOsAndArch(os: String, arch: String): String? {
        // Matched by prefix after lowercasing, so "Windows 11" gives windows and "Mac OS X" gives
        // macos.
        val osKey = os.lowercase().let {
            when {
                it.startsWith("windows") -> "windows"
                it.startsWith("linux") -> "linux"
                it.startsWith("mac") -> "macos"
                else -> return null
            }
        }
        // Matched exactly after lowercasing: "x86_64" becomes amd64, while riscv64 gives null.
        val archKey = when (arch.lowercase()) {
            "amd64", "x86_64", "x64" -> "amd64"
            "aarch64", "arm64" -> "arm64"
            else -> return null
        }
        return "$osKey-$archKey"
    }
}
