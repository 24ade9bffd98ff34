package com.velvitix.windows.app.diagnostics

/**
 * Reduced route package facts for diagnostics.
 */
data class WindowsDiagnosticRoutePackageSnapshot(
    val routeKey: String,
    val packageId: String? = null,
    val packageVersion: String? = null,
    val packageDigest: String? = null,
    val packageKind: String? = null,
    val activationMode: String? = null,
    val inputWidth: Int? = null,
    val inputHeight: Int? = null,
    val inputMode: String? = null,
    val framework: String? = null,
    val backend: String? = null,
    val runtimeId: String? = null,
    val runtimePriority: Int? = null,
    val processorType: String? = null,
    val precision: String? = null,
    val threads: Int? = null,
    val useGpu: Boolean? = null,
    val architecture: String? = null,
    val preprocess: String? = null,
    val modelPath: String? = null,
    val paramPath: String? = null,
    val cachePath: String? = null,
    val runtimeSignature: String? = null,
)
