/*
 * Wraps a native Media Foundation video-writing session behind an opaque handle that the
 * constructor creates. Frames go to writeFrame, and finish follows. Close zeroes the handle, so
 * any later writeFrame or finish call fails its check. Every native call except release goes
 * through callNative. It rethrows any error as a WindowsMediaFoundationVideoException with a stage
 * and an optional hresult taken from the message.
 */
package com.velvitix.recognition.windows.video

import java.nio.file.Path
import kotlin.text.Regex

class WindowsMediaFoundationVideoBridge(
    outputFile: Path,
    width: Int,
    height: Int,
    fps: Int,
    bitrate: Int,
) : AutoCloseable {
    /**
     * Zero means there is no live session, either before creation succeeds or after close.
     */
    private var handle: Long = 0L

    init {
        WindowsMediaFoundationVideoNativeLibrary.ensureLoaded()
        handle = callNative("create") {
            nativeCreate(outputFile.toAbsolutePath().normalize().toString(), width, height, fps, bitrate)
        }
        // A zero handle from native create counts as failure even when nothing was thrown.
        check(handle != NULL_HANDLE) { "MF_VIDEO_ERROR stage=create reason=zero_handle" }
    }

    fun writeFrame(rgb32: IntArray, presentationTimeMs: Long, durationMs: Long) {
        val current = handle
        check(current != NULL_HANDLE) { "Media Foundation video session is closed" }
        callNative("write_sample") {
            nativeWriteFrame(current, rgb32, presentationTimeMs, durationMs)
        }
    }

    fun finish() {
        val current = handle
        check(current != NULL_HANDLE) { "Media Foundation video session is closed" }
        callNative("finalize") {
            nativeFinalize(current)
        }
    }

    override fun close() {
        val current = handle
        if (current == NULL_HANDLE) {
            return
        }
        // The handle is cleared before release, so a second close returns early even if release
        // throws.
        handle = NULL_HANDLE
        // Failures while releasing the native session are ignored.
        runCatching {
            nativeRelease(current)
        }
    }

    /**
     * Example: the message "stage=encode hresult=0x1A" gives stage encode and hresult 0x1A. A
     * message without stage= falls back to defaultStage.
     */
    private inline fun <T> callNative(defaultStage: String, block: () -> T): T {
        return try {
            block()
        } catch (error: Throwable) {
            throw parseNativeError(error, defaultStage)
        }
    }

    private external fun nativeCreate(outputFile: String, width: Int, height: Int, fps: Int, bitrate: Int): Long

    private external fun nativeWriteFrame(handle: Long, rgb32: IntArray, presentationTimeMs: Long, durationMs: Long)

    private external fun nativeFinalize(handle: Long)

    private external fun nativeRelease(handle: Long)

    companion object {
        private const val NULL_HANDLE: Long = 0L
        private val STAGE_PATTERN = Regex("""stage=([^\s]+)""")
        private val HRESULT_PATTERN = Regex("""hresult=(0x[0-9A-Fa-f]+)""")

        private fun parseNativeError(
            error: Throwable,
            defaultStage: String,
        ): WindowsMediaFoundationVideoException {
            // An error that already has this type is passed through unchanged and keeps its stage.
            if (error is WindowsMediaFoundationVideoException) {
                return error
            }
            // With no message, the class's simple name is parsed instead, so the stage usually
            // falls back to defaultStage.
            val message = error.message ?: error.javaClass.simpleName
            val stage = STAGE_PATTERN.find(message)?.groupValues?.get(1) ?: defaultStage
            val hresult = HRESULT_PATTERN.find(message)?.groupValues?.get(1)
            return WindowsMediaFoundationVideoException(
                stage = stage,
                hresult = hresult,
                message = message,
            )
        }
    }
}
