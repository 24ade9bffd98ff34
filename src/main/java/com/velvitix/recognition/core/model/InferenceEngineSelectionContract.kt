/*
 * Holds the settings chosen for running an inference engine: package identity, processor, runtime,
 * model file paths, precision, threading and input size. Its one method, summary, turns them into
 * a single comma-separated text line, or lists nested per-route summaries when packed routes are
 * present.
 */
package com.velvitix.recognition.core.model

data class InferenceEngineSelectionContract(
    val packageId: String?,
    val packageVersion: String?,
    val packageDigest: String?,
    val processorType: String,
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
    val packedRoutes: List<PackedRouteRuntimeSelectionContract> = emptyList(),
) {
    fun summary(): String {
        // When any packed route exists, the result shows only the routes, each as key:{runtime
        // summary}, and leaves out this object's own fields.
        if (packedRoutes.isNotEmpty()) {
            return buildString {
                append("packedRoutes=[")
                append(
                    packedRoutes.joinToString(",") { route ->
                        "${route.routeKey}:{${route.runtime.summary()}}"
                    },
                )
                append("]")
            }
        }
        // A null packageId prints as bundled and other null fields as a dash, so inputWidth 320
        // with no height gives input=320x-. Paths, threads, useGpu, architecture and preprocess
        // never appear.
        return listOf(
            "packageId=${packageId ?: "bundled"}",
            "packageVersion=${packageVersion ?: "-"}",
            "packageDigest=${packageDigest ?: "-"}",
            "processorType=$processorType",
            "runtimeId=${runtimeId ?: "-"}",
            "runtimePriority=${runtimePriority ?: "-"}",
            "framework=${framework ?: "-"}",
            "backend=${backend ?: "-"}",
            "precision=${precision ?: "-"}",
            "input=${inputWidth ?: "-"}x${inputHeight ?: "-"}",
        ).joinToString(",")
    }
}
