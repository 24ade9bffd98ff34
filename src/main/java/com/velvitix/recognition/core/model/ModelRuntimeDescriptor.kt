/*
 * Plain value record for one runtime: its id, framework and backend, with optional precision and
 * priority.
 */
package com.velvitix.recognition.core.model

data class ModelRuntimeDescriptor(
    val runtimeId: String,
    val framework: String,
    val backend: String,
    val precision: String?,
    val priority: Int?,
)
