/*
 * Implements the native bridge interface with JNI external functions. Every call except nextFrame
 * goes straight to native code, and nextFrame delegates to nextFrameInto with a null target
 * buffer.
 */
package com.velvitix.recognition.windows.capture

internal class JniWindowsCaptureNativeBridge : WindowsCaptureNativeBridge {
    override external fun isSupported(): Boolean

    override external fun listWindows(): Array<WindowsNativeWindowInfo>

    override external fun open(windowId: String): Long

    override fun nextFrame(sessionHandle: Long, timeoutMs: Long): WindowsNativeFrame? =
        nextFrameInto(sessionHandle, timeoutMs, null)

    override external fun nextFrameInto(
        sessionHandle: Long,
        timeoutMs: Long,
        targetRgba: ByteArray?,
    ): WindowsNativeFrame?

    override external fun close(sessionHandle: Long)
}
