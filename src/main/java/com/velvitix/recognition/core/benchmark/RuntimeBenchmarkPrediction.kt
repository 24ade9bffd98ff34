/*
 * One runtime detection: its label, confidence and bounding box.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkPrediction(
    val label: String,
    val confidence: Float,
    val bbox: RuntimeBenchmarkBox,
)
