/*
 * A closable model session that maps one input tensor to one output tensor.
 */
package com.velvitix.recognition.windows.detection.onnx

internal interface OnnxInferenceSession : AutoCloseable {
    val executionProvider: String
        get() = "test"

    fun run(input: OnnxTensorInput): OnnxTensorOutput

    override fun close()
}
