/*
 * Names a runtime by id, framework, backend and nullable precision; data-class equality compares
 * all four.
 */
package com.velvitix.recognition.core.benchmark

data class RuntimeBenchmarkRuntimeIdentity(
    val runtimeId: String,
    val framework: String,
    val backend: String,
    val precision: String?,
)
