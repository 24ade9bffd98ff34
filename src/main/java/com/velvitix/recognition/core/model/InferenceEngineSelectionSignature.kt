/*
 * Holds the package, runtime, model-file and input settings that identify one engine selection;
 * architecture, input size, preprocessing and packed routes may be left out and take defaults.
 */
package com.velvitix.recognition.core.model

data class InferenceEngineSelectionSignature(
    val packageId: String?,
    val packageVersion: String?,
    val packageDigest: String?,
    val processorType: ProcessorType,
    val runtimeId: String?,
    val runtimePriority: Int?,
    val framework: String?,
    val backend: String?,
    val modelFilePath: String?,
    val paramFilePath: String?,
    val cacheFilePath: String?,
    val precision: String?,
    val threads: Int,
    val useGpu: Boolean,
    val architecture: String? = null,
    val inputWidth: Int? = null,
    val inputHeight: Int? = null,
    val preprocess: String? = null,
    val packedRoutes: List<PackedRouteRuntimeSignature> = emptyList()
) {
    /**
     * Converts to the core contract form first and returns that form's summary, so both give the
     * same text.
     */
    fun summary(): String = toCoreContract().summary()
}
