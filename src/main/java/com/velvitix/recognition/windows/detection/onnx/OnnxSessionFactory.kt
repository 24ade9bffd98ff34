/*
 * Creates inference sessions from a model path or model bytes. Only create(path) must be supplied,
 * the CPU variants fall back to create, and loading from bytes throws unless overridden.
 */
package com.velvitix.recognition.windows.detection.onnx

internal fun interface OnnxSessionFactory {
    fun create(modelPath: String): OnnxInferenceSession

    fun createCpu(modelPath: String): OnnxInferenceSession = create(modelPath)

    fun create(modelBytes: ByteArray): OnnxInferenceSession {
        error("ONNX session factory does not support in-memory models")
    }

    fun createCpu(modelBytes: ByteArray): OnnxInferenceSession = create(modelBytes)
}
