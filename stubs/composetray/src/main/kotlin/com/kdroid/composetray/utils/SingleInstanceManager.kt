// Stand-in for the ComposeNativeTray library (io.github.kdroidfilter:composenativetray,
// package com.kdroid.composetray), which Maven Central does not serve. Only the member this
// project calls is here, built on a file lock.
package com.kdroid.composetray.utils

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds

object SingleInstanceManager {
    private val lockDir: File by lazy {
        val mainClass = System.getProperty("sun.java.command")?.substringBefore(' ')?.ifBlank { null } ?: "app"
        File(System.getProperty("java.io.tmpdir"), "composetray-${System.getProperty("user.name")}-$mainClass")
    }
    private const val RESTORE_REQUEST = "restore.request"

    private var lock: FileLock? = null
    @Volatile
    private var onRestoreRequest: (Path) -> Unit = {}

    /**
     * True for the first instance, which keeps a lock file until the JVM exits. A later instance
     * gets false and leaves a restore request, handed to the first instance's [onRestoreRequest]
     * with the request file's path. Called again in the first instance, it returns true and keeps
     * the latest callback.
     */
    @Synchronized
    fun isSingleInstance(onRestoreRequest: (Path) -> Unit = {}): Boolean {
        this.onRestoreRequest = onRestoreRequest
        if (lock != null) return true
        lockDir.mkdirs()
        val acquired = RandomAccessFile(File(lockDir, "instance.lock"), "rw").channel.tryLock()
        if (acquired == null) {
            File(lockDir, RESTORE_REQUEST).writeText(ProcessHandle.current().pid().toString())
            return false
        }
        lock = acquired
        watchRestoreRequests()
        return true
    }

    private fun watchRestoreRequests() {
        val watcher = FileSystems.getDefault().newWatchService()
        lockDir.toPath().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY)
        Thread({
            while (true) {
                val key = watcher.take()
                key.pollEvents().forEach { event ->
                    val name = event.context() as? Path
                    if (name?.toString() == RESTORE_REQUEST) {
                        val request = lockDir.toPath().resolve(name)
                        onRestoreRequest(request)
                        request.toFile().delete()
                    }
                }
                key.reset()
            }
        }, "single-instance-watcher").apply { isDaemon = true }.start()
    }
}
