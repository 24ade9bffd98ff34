/*
 * Prevents a second running copy by holding an OS file lock on a given path. tryAcquire creates
 * the parent directories, opens the file and tries a non-blocking lock. It returns null when the
 * lock is already held, either by another process or by this JVM. The returned object must stay
 * open while exclusivity is needed, and closing it releases the lock.
 */
package com.velvitix.windows.app

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.createDirectories

class WindowsSingleInstance private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) : AutoCloseable {
    override fun close() {
        try {
            lock.release()
        } finally {
            channel.close()
        }
    }

    companion object {
        fun tryAcquire(lockFile: Path): WindowsSingleInstance? {
            lockFile.parent?.createDirectories()
            val channel = FileChannel.open(
                lockFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            val lock = try {
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            } ?: run {
                // The unused channel is closed so the null path does not leak a file handle.
                channel.close()
                return null
            }
            return WindowsSingleInstance(channel, lock)
        }
    }
}
