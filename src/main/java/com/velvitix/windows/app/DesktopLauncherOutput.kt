/*
 * Drains a launcher's output on a daemon thread, classifying its first 8192 bytes as UTF-8 and
 * discarding the rest; classification waits up to 100 ms for that reader once the process has
 * exited.
 */
package com.velvitix.windows.app

import java.io.InputStream
import java.io.OutputStream

internal class DesktopLauncherOutput(input: InputStream) {
    /**
     * Stays "unobserved" if reading fails or is still pending.
     */
    @Volatile
    private var category = "unobserved"

    private val reader = Thread({
        runCatching {
            input.use { stream ->
                category = classifyDesktopLauncherOutput(
                    stream.readNBytes(8192).toString(Charsets.UTF_8)
                )
                stream.transferTo(OutputStream.nullOutputStream())
            }
        }
    }, "windows-startup-launcher-output").apply { isDaemon = true }.also(Thread::start)

    fun classification(exited: Boolean): String {
        if (exited) {
            try {
                reader.join(100)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
        return category
    }
}
