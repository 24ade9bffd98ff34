/*
 * Copies the DLL bundled as a classpath resource into a fresh temporary file and loads that file.
 * A volatile flag checked outside and inside a lock guards the work.
 */
package com.velvitix.recognition.windows.lua

import java.nio.file.Files
import java.nio.file.StandardCopyOption

object WindowsLuaNativeLibrary {
    private const val LIBRARY_RESOURCE = "windows/x64/windows_lua_jni.dll"
    private const val LIBRARY_PREFIX = "windows_lua_jni-"
    private const val LIBRARY_SUFFIX = ".dll"

    @Volatile
    private var loaded = false

    // Extracts the bundled DLL to a temporary file and loads it once per process.
    fun ensureLoaded() {
        if (loaded) {
            return
        }
        // The second check stops a thread that waited on the lock from copying and loading the
        // library a second time.
        synchronized(this) {
            if (loaded) {
                return
            }
            val resourceStream = WindowsLuaNativeLibrary::class.java.classLoader
                .getResourceAsStream(LIBRARY_RESOURCE)
                ?: throw UnsatisfiedLinkError("missing native library resource: $LIBRARY_RESOURCE")
            val tempFile = Files.createTempFile(LIBRARY_PREFIX, LIBRARY_SUFFIX)
            resourceStream.use { input ->
                Files.copy(input, tempFile, StandardCopyOption.REPLACE_EXISTING)
            }
            tempFile.toFile().deleteOnExit()
            System.load(tempFile.toAbsolutePath().toString())
            // Set only after System.load returns, so a failed attempt leaves loaded false and the
            // next call retries with a new temp file.
            loaded = true
        }
    }
}
