/*
 * Immutable value that groups one runtime's id, framework, backend, precision, model path and
 * cache path.
 */
package com.velvitix.recognition.core.model

data class ModelPackageRuntimeCacheDescriptor(
    val runtimeId: String,
    val framework: String,
    val backend: String,
    val modelPath: String,
    val cachePath: String,
    val precision: String
)
