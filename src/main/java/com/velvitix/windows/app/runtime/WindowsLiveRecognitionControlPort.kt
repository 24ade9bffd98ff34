/*
 * Extends the start port with stop and snapshot calls, plus three optional controls whose defaults
 * do nothing, so implementers may leave them out.
 */
package com.velvitix.windows.app.runtime

import com.velvitix.recognition.windows.capture.WindowsCaptureOffsets

interface WindowsLiveRecognitionControlPort : WindowsLiveRecognitionStartPort {
    fun stop(
        request: WindowsLiveRecognitionStopRequest = WindowsLiveRecognitionStopRequest(),
    ): WindowsLiveRecognitionStopResult

    fun snapshot(): WindowsLiveRecognitionSessionSnapshot

    /**
     * By default no reset happens, so false is returned.
     */
    fun resetGame(): Boolean = false

    fun updateCaptureOffsets(offsets: WindowsCaptureOffsets) = Unit

    fun captureOffsetPreview(): WindowsCaptureWindowOption? = null
}
