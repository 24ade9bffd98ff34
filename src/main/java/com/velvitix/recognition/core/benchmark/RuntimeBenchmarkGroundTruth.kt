/*
 * Expected card annotations for one benchmark image asset, with its pixel size and schema version.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkGroundTruth(
    val schemaVersion: Int,
    val assetId: String,
    val imageWidth: Int,
    val imageHeight: Int,
    val cards: List<RuntimeBenchmarkTruthCard>
)
