/*
 * Holds a named float output tensor with an int shape. Equality and hashing cover the name and the
 * contents of both arrays.
 */
package com.velvitix.recognition.windows.detection.onnx

internal data class OnnxTensorOutput(
    val name: String,
    val data: FloatArray,
    val shape: IntArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OnnxTensorOutput) {
            return false
        }
        // Separate arrays holding equal values count as equal, which is consistent with the
        // content-based hash below.
        return name == other.name &&
            data.contentEquals(other.data) &&
            shape.contentEquals(other.shape)
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + data.contentHashCode()
        result = 31 * result + shape.contentHashCode()
        return result
    }
}
