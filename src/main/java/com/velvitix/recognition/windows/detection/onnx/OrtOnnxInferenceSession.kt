/*
 * Adapts an ONNX Runtime session to OnnxInferenceSession. run wraps the input floats in a tensor
 * and feeds it under the session's first input name. It then copies the first result into an
 * OnnxTensorOutput labelled with the first output name. The input tensor and the result set are
 * closed by use blocks after each call.
 */
package com.velvitix.recognition.windows.detection.onnx

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.nio.FloatBuffer

internal class OrtOnnxInferenceSession(
    private val environment: OrtEnvironment,
    private val session: OrtSession,
    override val executionProvider: String,
) : OnnxInferenceSession {
    /**
     * Names are read once at construction. Only the first input and output are ever used.
     */
    private val inputName: String = session.inputNames.first()
    private val outputName: String = session.outputNames.first()

    override fun run(input: OnnxTensorInput): OnnxTensorOutput {
        return OnnxTensor.createTensor(environment, FloatBuffer.wrap(input.data), input.shape).use { tensor ->
            session.run(mapOf(inputName to tensor)).use { result ->
                val output = result[0] as OnnxTensor
                val info = output.info as TensorInfo
                OnnxTensorOutput(
                    name = outputName,
                    data = output.floatBuffer.toFloatArray(),
                    shape = info.shape.map { it.toInt() }.toIntArray(),
                )
            }
        }
    }

    override fun close() {
        // Only the session is closed here. The environment stays open.
        session.close()
    }

    /**
     * Reading from a rewound duplicate copies the whole buffer from position 0 without moving the
     * original's position. The copied array remains readable after the result set is closed.
     */
    private fun FloatBuffer.toFloatArray(): FloatArray {
        val duplicate = duplicate()
        duplicate.rewind()
        return FloatArray(duplicate.remaining()).also { duplicate.get(it) }
    }
}
