package com.velsavan.vision.client.pairing

import java.io.File
import java.util.prefs.Preferences

/**
 * Persists and retrieves the device fingerprint.
 * Uses file storage in user home directory + Java Preferences as backup.
 */
class FingerprintStorage(
    private val storageDir: String = "${System.getProperty("user.home")}/.zen-vision"
) {
    private val prefs = Preferences.userNodeForPackage(FingerprintStorage::class.java)
    private val fingerprintFile = File(storageDir, "fingerprint")

    /**
     * The file is primary and Preferences the backup; each restores the other, and a new value is
     * generated only when neither holds a valid one.
     */
    fun getOrCreateFingerprint(): String {
        // Try to read from file first
        if (fingerprintFile.exists()) {
            val stored = fingerprintFile.readText().trim()
            // Trimmed first, so a trailing newline still matches the 12-character pattern.
            if (stored.isNotEmpty() && stored.matches(Regex("^[a-z0-9]{12}$"))) {
                // Ensure Preferences backup exists
                if (prefs.get("device_fingerprint", null) != stored) {
                    prefs.put("device_fingerprint", stored)
                }
                return stored
            }
        }

        // Try to read from Preferences backup
        val backupStored = prefs.get("device_fingerprint", null)
        if (backupStored != null && backupStored.matches(Regex("^[a-z0-9]{12}$"))) {
            // Restore to file
            File(storageDir).mkdirs()
            fingerprintFile.writeText(backupStored)
            return backupStored
        }

        // Generate new fingerprint
        val newFingerprint = DeviceFingerprint.generate()
        File(storageDir).mkdirs()
        fingerprintFile.writeText(newFingerprint)
        prefs.put("device_fingerprint", newFingerprint)
        return newFingerprint
    }

    fun clearFingerprint() {
        fingerprintFile.delete()
        // Both copies go, or the backup would restore the old value on the next call.
        prefs.remove("device_fingerprint")
    }
}
