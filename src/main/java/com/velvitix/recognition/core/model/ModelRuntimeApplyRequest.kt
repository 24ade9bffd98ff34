/*
 * Request to apply a model runtime selection; selectionId and reason must be given, while the
 * other fields default, with numThreads at -1.
 */
package com.velvitix.recognition.core.model

data class ModelRuntimeApplyRequest(
    val selectionId: String?,
    val reason: String,
    val preferredProcessorType: String? = null,
    val numThreads: Int = -1,
    val forceReload: Boolean = false,
    val allowRemoteResolve: Boolean = true
)
