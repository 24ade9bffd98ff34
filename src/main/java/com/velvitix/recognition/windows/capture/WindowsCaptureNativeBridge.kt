/*
 * Wraps native capture. open returns a session handle that nextFrame, nextFrameInto and close
 * take. By default nextFrameInto ignores targetRgba and just calls nextFrame.
 */
package com.velvitix.recognition.windows.capture

internal interface WindowsCaptureNativeBridge {
    fun isSupported(): Boolean
    fun listWindows(): Array<WindowsNativeWindowInfo>
    fun open(windowId: String): Long
    fun nextFrame(sessionHandle: Long, timeoutMs: Long): WindowsNativeFrame?
    fun nextFrameInto(
        sessionHandle: Long,
        timeoutMs: Long,
        targetRgba: ByteArray?,
    ): WindowsNativeFrame? = nextFrame(sessionHandle, timeoutMs)
    fun close(sessionHandle: Long)
}
