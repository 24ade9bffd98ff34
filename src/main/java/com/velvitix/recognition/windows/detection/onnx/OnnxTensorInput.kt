/*
 * Holds a float tensor and its shape, comparing and hashing by array contents rather than by array
 * identity, which is what a data class would otherwise use for arrays.
 */
package com.velvitix.recognition.windows.detection.onnx

internal data class OnnxTensorInput(
    val data: FloatArray,
    val shape: LongArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OnnxTensorInput) {
            return false
        }
        return data.contentEquals(other.data) && shape.contentEquals(other.shape)
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + shape.contentHashCode()
        return result
    }
}
