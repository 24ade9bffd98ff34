/*
 * Declares handle-based window checks, restore and frame capture for legacy capture, with a no-op
 * default close.
 */
package com.velvitix.recognition.windows.capture

internal interface WindowsLegacyCaptureApi {
    fun listWindows(): List<WindowsCaptureWindowInfo>
    fun isWindow(handle: Long): Boolean
    fun restoreWindow(handle: Long): Boolean
    fun capture(handle: Long, timeoutMs: Long): WindowsCaptureFrame?
    fun close() {}
}
