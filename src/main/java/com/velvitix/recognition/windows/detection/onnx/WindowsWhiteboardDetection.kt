package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.inference.RecognizedCardModel

/** Cards after whiteboard handling together with the scan result. */
data class WindowsWhiteboardDetection(
    val cards: List<RecognizedCardModel>,
    val scan: WindowsWhiteboardScan,
)
