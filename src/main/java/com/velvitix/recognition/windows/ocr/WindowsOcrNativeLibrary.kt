/*
 * Loads the bundled OCR DLL at most once per process. It copies the DLL from the classpath to a
 * temp file, which is marked for deletion on JVM exit, and loads it from that path.
 */
package com.velvitix.recognition.windows.ocr

import java.nio.file.Files
import java.nio.file.StandardCopyOption

object WindowsOcrNativeLibrary {
    private const val LIBRARY_RESOURCE = "windows/x64/windows_ocr_jni.dll"

    @Volatile
    private var loaded = false

    fun ensureLoaded() {
        if (loaded) {
            return
        }
        // The flag is checked again under the lock so concurrent first callers load once. It
        // becomes true only after System.load returns, so a failed load is retried on the next
        // call.
        synchronized(this) {
            if (loaded) {
                return
            }
            val resource = javaClass.classLoader.getResourceAsStream(LIBRARY_RESOURCE)
                ?: throw UnsatisfiedLinkError("missing native library resource: $LIBRARY_RESOURCE")
            val output = Files.createTempFile("windows_ocr_jni-", ".dll")
            resource.use { stream ->
                Files.copy(stream, output, StandardCopyOption.REPLACE_EXISTING)
            }
            output.toFile().deleteOnExit()
            System.load(output.toAbsolutePath().toString())
            loaded = true
        }
    }
}
