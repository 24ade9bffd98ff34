/*
 * Maps each precision to its wire string and whether FP16 precision is allowed.
 */
package com.velvitix.recognition.core.model

/**
 * 运行时执行精度偏好。
 */
enum class TfliteRuntimePrecision(val wireValue: String, val allowFp16Precision: Boolean) {
    FP16("FP16", true),
    FP32("FP32", false)
}
