/*
 * Defines the capture backend contract: enumerate windows, start on one, poll frames and stop,
 * with status defaulting to UNKNOWN and close delegating to stop.
 */
package com.velvitix.recognition.windows.capture

interface WindowsGraphicsCaptureBackend : AutoCloseable {
    fun listWindows(): List<WindowsCaptureWindowInfo>
    fun start(windowId: String)

    /**
     * Starts capturing from an already enumerated window selection.
     */
    fun start(window: WindowsCaptureWindowInfo) { start(window.id) }
    fun nextFrame(timeoutMs: Long): WindowsCaptureFrame?
    fun stop()
    fun status(): WindowsCaptureBackendStatus = WindowsCaptureBackendStatus.UNKNOWN
    override fun close() {
        stop()
    }
}
