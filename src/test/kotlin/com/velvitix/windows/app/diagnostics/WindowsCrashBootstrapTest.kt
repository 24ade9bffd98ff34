/*
 * Checks a race between the background runtime-state writer and `closeCleanly`. The writer is
 * blocked mid-write by a map whose `entries` getter signals a latch and then waits, and
 * `closeCleanly` runs on another thread meanwhile. After release and the writer thread's exit, no
 * "active-" marker may remain in the crash root.
 */
package com.velvitix.windows.app.diagnostics

import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WindowsCrashBootstrapTest {
    @Test
    fun `a runtime-state write in flight does not bring back the marker that closeCleanly deleted`() {
        // user.home is swapped so the crash root lands in a temporary directory; it is restored in
        // `finally`.
        val previousHome = System.getProperty("user.home")
        System.setProperty("user.home", Files.createTempDirectory("crash-home").toString())
        try {
            WindowsCrashBootstrap.initialize()
            val crashes = WindowsCrashBootstrap.crashRoot()
            // The writer is held inside the marker update, past its check that the marker exists.
            val writing = CountDownLatch(1)
            val release = CountDownLatch(1)
            // Reading `entries` during serialization signals `writing`, then blocks up to 10
            // seconds on `release`.
            val heldValue = object : AbstractMap<String, Any?>() {
                override val entries: Set<Map.Entry<String, Any?>>
                    get() = emptySet<Map.Entry<String, Any?>>().also {
                        writing.countDown()
                        release.await(10, TimeUnit.SECONDS)
                    }
            }
            WindowsCrashBootstrap.updateRuntimeState("recording", mapOf("held" to heldValue))
            assertTrue(writing.await(10, TimeUnit.SECONDS))
            val closing = thread { WindowsCrashBootstrap.closeCleanly() }
            // Gives `closeCleanly` up to 500 ms to finish or block while the writer is still held,
            // before releasing it.
            closing.join(500)
            release.countDown()
            closing.join()
            // Waits for the writer thread by name so the directory listing sees its final writes.
            Thread.getAllStackTraces().keys.filter { it.name == "windows-crash-runtime-state-writer" }
                .forEach { it.join(10_000) }
            assertEquals(emptyList(), Files.list(crashes).use { files ->
                files.map { it.fileName.toString() }.filter { it.startsWith("active-") }.toList()
            })
        } finally {
            System.setProperty("user.home", previousHome)
        }
    }
}
