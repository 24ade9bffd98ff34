/*
 * Prepares the ONNX Runtime native libraries on Windows before the runtime loads them.
 * ensureConfigured picks a runtime flavour and extracts its bundled files into a per-flavour
 * folder under the temp directory. It then registers that folder with SetDllDirectoryW and sets
 * onnxruntime.native.path. Because the property is set last and checked first, later calls in the
 * process return at once, while a call that fails before that point retries everything next time.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.windows.capture.WindowsSystemProfileProbe
import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.io.File
import java.util.zip.ZipInputStream

internal object WindowsOrtNativeLoader {
    private const val MODERN_RESOURCE_ROOT = "windows/onnxruntime"
    private const val LEGACY_RUNTIME_RESOURCE = "windows/onnxruntime-win7/runtime.zip"

    /**
     * Synchronized so concurrent callers cannot extract into the same folder at once. Outside
     * Windows it reports MODERN_DIRECTML and touches nothing.
     */
    @Synchronized
    fun ensureConfigured(): WindowsOrtRuntime {
        if (!System.getProperty("os.name").startsWith("Windows", ignoreCase = true)) {
            return WindowsOrtRuntime.MODERN_DIRECTML
        }
        val selected = selectWindowsOrtRuntime(WindowsSystemProfileProbe.detect())
        // A path that is already set, whether by an earlier call or externally, is treated as
        // configured, and nothing is extracted.
        if (System.getProperty("onnxruntime.native.path") != null) {
            return selected
        }

        val nativeDir = when (selected) {
            WindowsOrtRuntime.MODERN_DIRECTML -> File(
                System.getProperty("java.io.tmpdir"),
                "poker-copilot-ort-directml-1.20.0"
            )

            WindowsOrtRuntime.LEGACY_CPU -> File(
                System.getProperty("java.io.tmpdir"),
                "poker-copilot-ort-win7-cpu-1.20.0-v3"
            )
        }
        nativeDir.mkdirs()
        when (selected) {
            WindowsOrtRuntime.MODERN_DIRECTML -> extractModernRuntime(nativeDir)
            WindowsOrtRuntime.LEGACY_CPU -> extractLegacyRuntime(nativeDir)
        }
        // The folder is registered for DLL lookup so the runtime's dependent libraries are found
        // beside it. If registration fails, check throws and the property below stays unset.
        check(WindowsKernel32.INSTANCE.SetDllDirectoryW(WString(nativeDir.absolutePath))) {
            "Failed to register the Windows ONNX Runtime directory"
        }
        System.setProperty("onnxruntime.native.path", nativeDir.absolutePath)
        return selected
    }

    private fun extractModernRuntime(nativeDir: File) {
        // The marker is written only after every file is copied, so an interrupted extraction
        // rewrites all files.
        val ready = File(nativeDir, ".ready")
        val complete = ready.isFile
        MODERN_WINDOWS_ORT_RUNTIME_FILES.forEach { fileName ->
            val output = File(nativeDir, fileName)
            // Files that already exist are kept as they are once the marker exists.
            if (!complete || !output.isFile) {
                val stream = javaClass.classLoader.getResourceAsStream("$MODERN_RESOURCE_ROOT/$fileName")
                    ?: error("Bundled DirectML runtime is missing: $fileName")
                stream.use { input -> output.outputStream().use { input.copyTo(it) } }
            }
        }
        // The marker is written only on a pass that started without it.
        if (!complete) {
            ready.writeText("1")
        }
    }

    /**
     * The archive is unpacked only when the marker is missing, but the three required DLLs are
     * checked on every call, so a DLL deleted after extraction makes this throw instead of
     * re-extracting.
     */
    private fun extractLegacyRuntime(nativeDir: File) {
        val ready = File(nativeDir, ".ready")
        if (!ready.isFile) {
            val stream = javaClass.classLoader.getResourceAsStream(LEGACY_RUNTIME_RESOURCE)
                ?: error("Bundled Win7 CPU runtime is missing")
            stream.use { input ->
                ZipInputStream(input).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        // Only flat file entries are allowed in the runtime archive.
                        if (entry.isDirectory || entry.name != File(entry.name).name) {
                            error("Invalid Win7 runtime entry: ${entry.name}")
                        }
                        // zip.copyTo stops at the end of the current entry, so each file gets only
                        // its own bytes.
                        File(nativeDir, entry.name).outputStream().use { output -> zip.copyTo(output) }
                    }
                }
            }
            ready.writeText("1")
        }
        listOf("onnxruntime.dll", "onnxruntime4j_jni.dll", "ortw7.dll").forEach { fileName ->
            check(File(nativeDir, fileName).isFile) { "Bundled Win7 CPU runtime is missing: $fileName" }
        }
    }

    /**
     * JNA binding to kernel32, loaded with the W32API default options; SetDllDirectoryW returns
     * whether the call succeeded.
     */
    private interface WindowsKernel32 : StdCallLibrary {
        fun SetDllDirectoryW(path: WString): Boolean

        companion object {
            val INSTANCE: WindowsKernel32 =
                Native.load("kernel32", WindowsKernel32::class.java, W32APIOptions.DEFAULT_OPTIONS)
        }
    }
}
