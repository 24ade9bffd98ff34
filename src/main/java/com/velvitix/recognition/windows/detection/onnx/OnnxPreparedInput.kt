/*
 * Pairs a model input tensor with the letterbox transform used to build it.
 */
package com.velvitix.recognition.windows.detection.onnx

import com.velvitix.recognition.core.model.DetectionLetterboxTransform

internal data class OnnxPreparedInput(
    val input: OnnxTensorInput,
    val transform: DetectionLetterboxTransform,
)
