/*
 * Loads the bundled JNI library by copying it from the classpath into a temp file and loading that
 * file. The volatile flag is checked before and inside the lock, so concurrent callers never load
 * it twice.
 */
package com.velvitix.recognition.windows.video

import java.nio.file.Files
import java.nio.file.StandardCopyOption

object WindowsMediaFoundationVideoNativeLibrary {
    private const val LIBRARY_RESOURCE = "windows/x64/windows_video_mf_jni.dll"

    @Volatile
    private var loaded = false

    fun ensureLoaded() {
        if (loaded) {
            return
        }
        synchronized(this) {
            if (loaded) {
                return
            }
            val resourceStream = javaClass.classLoader.getResourceAsStream(LIBRARY_RESOURCE)
                ?: throw UnsatisfiedLinkError("missing native library resource: $LIBRARY_RESOURCE")
            val libraryFile = Files.createTempFile("windows_video_mf_jni-", ".dll")
            resourceStream.use { input ->
                Files.copy(input, libraryFile, StandardCopyOption.REPLACE_EXISTING)
            }
            libraryFile.toFile().deleteOnExit()
            System.load(libraryFile.toAbsolutePath().toString())
            // The flag is set only after the load succeeds, so a failed load lets a later call
            // retry.
            loaded = true
        }
    }
}
