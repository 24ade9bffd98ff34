/*
 * Adapts a WindowsWhiteboardCardClassifier into a no-argument function; each invocation calls
 * close on it.
 */
package com.velvitix.recognition.windows.pipeline

import com.velvitix.recognition.windows.detection.onnx.WindowsWhiteboardCardClassifier

internal class WhiteboardCardClassifierCloser(
    private val whiteboardCardClassifier: WindowsWhiteboardCardClassifier,
) : () -> Unit {
    override fun invoke() {
        whiteboardCardClassifier.close()
    }
}
