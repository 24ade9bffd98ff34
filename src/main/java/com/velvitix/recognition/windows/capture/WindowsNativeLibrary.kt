/*
 * Loads the bundled JNI capture DLL into the process once. The first successful call copies the
 * classpath resource to a temporary file and hands its path to System.load. Later calls return at
 * once.
 */
package com.velvitix.recognition.windows.capture

import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object WindowsNativeLibrary {
    private const val LIBRARY_RESOURCE = "windows/x64/windows_capture_wgc_jni.dll"
    private const val LIBRARY_PREFIX = "windows_capture_wgc_jni-"
    private const val LIBRARY_SUFFIX = ".dll"

    @Volatile
    private var loaded = false

    fun ensureLoaded() {
        if (loaded) {
            return
        }
        // The volatile flag gives a lock-free fast path. The second check inside synchronized
        // stops racing threads from both extracting and loading. If any step throws, loaded stays
        // false, and a later call retries with a new temporary file.
        synchronized(this) {
            if (!loaded) {
                val resource =
                    WindowsNativeLibrary::class.java.classLoader
                        .getResourceAsStream(LIBRARY_RESOURCE)
                        ?: throw UnsatisfiedLinkError(
                            "missing native library resource: $LIBRARY_RESOURCE",
                        )
                // The bundled DLL is extracted to a temporary file because System.load needs a file path.
                val path = Files.createTempFile(LIBRARY_PREFIX, LIBRARY_SUFFIX)
                resource.use { input ->
                    Files.copy(input, path, StandardCopyOption.REPLACE_EXISTING)
                }
                path.toFile().deleteOnExit()
                System.load(path.toAbsolutePath().toString())
                loaded = true
            }
        }
    }
}
