/*
 * Turns a precision string into a precision, falling back to FP16.
 */
package com.velvitix.recognition.core.model

object TfliteRuntimePrecisionPolicy {
    /**
     * Trims and uppercases first, so " fp32 " or "Normal" give FP32; null or any other value gives
     * FP16.
     */
    fun normalize(value: String?): TfliteRuntimePrecision {
        return when (value?.trim()?.uppercase()) {
            "FP32", "NORMAL" -> TfliteRuntimePrecision.FP32
            else -> TfliteRuntimePrecision.FP16
        }
    }
}
