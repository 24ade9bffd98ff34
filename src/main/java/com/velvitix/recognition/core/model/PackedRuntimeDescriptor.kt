/*
 * Plain data record for one runtime variant: framework, backend, model, param and cache paths,
 * optional GPU and thread settings, precision and priority.
 */
package com.velvitix.recognition.core.model

data class PackedRuntimeDescriptor(
    val runtimeId: String,
    val variantId: String,
    val framework: String,
    val backend: String,
    val modelPath: String,
    val paramPath: String,
    val cachePath: String,
    val useGpu: Boolean?,
    val threads: Int?,
    val precision: String,
    val priority: Int,
)
