/*
 * Loads the bundled JNI DLL from the classpath into the JVM, at most once.
 */
package com.velvitix.recognition.windows.capture

import java.nio.file.Files
import java.nio.file.StandardCopyOption

object WindowsCoreNativeLibrary {
    private const val LIBRARY_RESOURCE = "windows/x64/windows_core_jni.dll"

    @Volatile
    private var loaded = false

    // Extracts the bundled DLL to a temporary file and loads it once.
    fun ensureLoaded() {
        // Double-checked locking: the volatile flag lets callers skip the lock once loading is
        // done, and the recheck inside the lock stops racing threads from loading twice.
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            val input = javaClass.classLoader.getResourceAsStream(LIBRARY_RESOURCE)
                ?: throw UnsatisfiedLinkError("missing native library resource: $LIBRARY_RESOURCE")
            // System.load needs a file path, so the resource is copied out to a file first. Any
            // failure before the last line leaves loaded false, so a later call retries.
            val tempFile = Files.createTempFile("windows_core_jni-", ".dll")
            input.use {
                Files.copy(it, tempFile, StandardCopyOption.REPLACE_EXISTING)
            }
            tempFile.toFile().deleteOnExit()
            System.load(tempFile.toAbsolutePath().toString())
            loaded = true
        }
    }
}
