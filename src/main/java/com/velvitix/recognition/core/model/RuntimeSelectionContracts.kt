/*
 * Pure helper functions that pick the selection counted as the completion target, choose an
 * inference thread count, check that runtime files fit their framework, and decide whether a
 * runtime must be rebuilt. The target resolver feeds the staleness check. processorTypeForRuntime
 * yields the type strings that autoThreadCountForProcessor accepts. The packed-route builder
 * merges several route runtimes into one selection, and its joined fields change whenever any
 * single route changes. No state is shared; results depend only on the arguments, plus the device
 * processor count by default.
 */
package com.velvitix.recognition.core.model

fun resolveSelectionCompletionTarget(
    modelCenterCurrent: SelectionCompletionTargetContract?,
    activeRuntimeSelection: SelectionCompletionTargetContract?,
    preparedRuntimeSelection: SelectionCompletionTargetContract?,
): SelectionCompletionTargetContract? {
    // A model-center selection that is already complete wins outright, ahead of the active and
    // prepared ones.
    if (modelCenterCurrent?.isCompletePackedSelection == true) {
        return modelCenterCurrent
    }
    // Otherwise a complete active selection, then a complete prepared one, is preferred; if none
    // is complete, the first non-null of model-center, active and prepared is returned, or null
    // when all three are null.
    return activeRuntimeSelection?.takeIf { it.isCompletePackedSelection }
        ?: preparedRuntimeSelection?.takeIf { it.isCompletePackedSelection }
        ?: modelCenterCurrent
        ?: activeRuntimeSelection
        ?: preparedRuntimeSelection
}

fun isSelectionCompletionTargetStillCurrent(
    selectionId: String,
    modelCenterCurrent: SelectionCompletionTargetContract?,
    activeRuntimeSelection: SelectionCompletionTargetContract?,
    preparedRuntimeSelection: SelectionCompletionTargetContract?,
): Boolean {
    // This is true only when a target resolves and has this id; with all three inputs null the
    // left side is null and the result is false.
    return resolveSelectionCompletionTarget(
        modelCenterCurrent = modelCenterCurrent,
        activeRuntimeSelection = activeRuntimeSelection,
        preparedRuntimeSelection = preparedRuntimeSelection,
    )?.selectionId == selectionId
}

fun resolveRuntimeThreadCount(
    processorType: String,
    runtimeThreads: Int?,
    fallbackThreads: Int,
    availableProcessors: Int = Runtime.getRuntime().availableProcessors(),
): Int {
    // Null or non-positive counts are skipped, so runtimeThreads=0 with fallbackThreads=3 gives 3,
    // and both being 0 falls through to the automatic per-processor count.
    return runtimeThreads?.takeIf { it > 0 }
        ?: fallbackThreads.takeIf { it > 0 }
        ?: autoThreadCountForProcessor(processorType, availableProcessors)
}

fun autoThreadCountForProcessor(
    processorType: String,
    availableProcessors: Int = Runtime.getRuntime().availableProcessors(),
): Int {
    // A zero or negative processor count is treated as 1, so every branch below returns at least
    // 1.
    val cores = availableProcessors.coerceAtLeast(1)
    return when (processorType.trim().uppercase()) {
        "TFLITE_CPU", "NCNN_CPU", "TFLITE_GPU", "NCNN_VULKAN" ->
            when {
                cores <= 4 -> cores
                // For example, 6 cores gives 5 and 8 gives 7; above 8 cores the result is capped
                // at 4, so 12 cores gives 4.
                cores <= 8 -> cores - 1
                else -> 4
            }

        "MNN_CPU", "MNN_GPU" ->
            when {
                // For example, 5 cores gives 4 and 16 gives 10, because the division truncates.
                cores <= 4 -> cores
                else -> (cores / 2) + 2
            }

        else -> throw IllegalArgumentException("Unsupported processor type: $processorType")
    }
}

fun processorTypeForRuntime(
    framework: String,
    backend: String,
): String? {
    // Any backend other than CPU, compared case-insensitively, maps to the accelerated type, and
    // an unknown framework gives null.
    return when (framework.uppercase()) {
        "TFLITE" -> if (backend.equals("CPU", ignoreCase = true)) "TFLITE_CPU" else "TFLITE_GPU"
        "MNN" -> if (backend.equals("CPU", ignoreCase = true)) "MNN_CPU" else "MNN_GPU"
        "NCNN" -> if (backend.equals("CPU", ignoreCase = true)) "NCNN_CPU" else "NCNN_VULKAN"
        else -> null
    }
}

fun runtimeArtifactMatchesFramework(
    framework: String,
    modelFilePath: String?,
    paramFilePath: String?,
    modelSpec: DetectionModelSpec,
    ncnnClientVersionName: String,
): Boolean {
    // A missing model path passes without any check, and extensions are compared on the lowercased
    // path.
    val modelPath = modelFilePath?.lowercase() ?: return true
    return when (framework.trim().uppercase()) {
        "TFLITE" -> modelPath.endsWith(".tflite")
        "MNN" -> modelPath.endsWith(".mnn")
        "NCNN" -> {
            val paramPath = paramFilePath?.lowercase()
            // NCNN also needs a supported client version and model spec, a .bin weights file and a
            // .param file; a null param path fails the check.
            NcnnYoloRuntimeContract.isClientVersionSupported(ncnnClientVersionName) &&
                NcnnYoloRuntimeContract.isSupportedModelSpec(modelSpec) &&
                modelPath.endsWith(".bin") &&
                paramPath?.endsWith(".param") == true
        }
        "COREML" -> modelPath.endsWith(".mlpackage") || modelPath.endsWith(".mlmodelc") || modelPath.endsWith(".mlmodel")
        else -> true
    }
}

fun shouldReinitializeRuntime(
    current: InferenceEngineSelectionContract?,
    target: InferenceEngineSelectionContract?,
): Boolean {
    // With no target there is nothing to switch to; with a target but no current runtime,
    // initialization is always needed.
    if (target == null) return false
    if (current == null) return true
    // runtimePriority is not compared, so a change in priority alone keeps the current runtime.
    return current.packageId != target.packageId ||
        current.packageVersion != target.packageVersion ||
        current.packageDigest != target.packageDigest ||
        current.processorType != target.processorType ||
        current.runtimeId != target.runtimeId ||
        current.framework != target.framework ||
        current.backend != target.backend ||
        current.modelFilePath != target.modelFilePath ||
        current.paramFilePath != target.paramFilePath ||
        current.cacheFilePath != target.cacheFilePath ||
        current.precision != target.precision ||
        current.threads != target.threads ||
        current.useGpu != target.useGpu ||
        current.architecture != target.architecture ||
        current.inputWidth != target.inputWidth ||
        current.inputHeight != target.inputHeight ||
        current.preprocess != target.preprocess ||
        current.packedRoutes != target.packedRoutes
}

fun buildPackedRouteRuntimeSelection(
    routes: List<PackedRouteRuntimeSelectionContract>,
): InferenceEngineSelectionContract? {
    // Sorting fixes the route order, so the joined strings do not depend on the input order.
    val sortedRoutes = routes.sortedWith(compareBy({ packedRouteSortIndex(it.routeKey) }, { it.routeKey }))
    if (sortedRoutes.isEmpty()) return null
    // The first sorted route supplies processorType; threads takes the largest route value,
    // runtimePriority the smallest non-null one, and useGpu is true if any route uses the GPU.
    val first = sortedRoutes.first().runtime
    // Per-route values are combined as "routeKey:value" entries joined by '|'.
    return InferenceEngineSelectionContract(
        packageId = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.packageId ?: "bundled"}" },
        packageVersion = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.packageVersion ?: "-"}" },
        packageDigest = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.packageDigest ?: "-"}" },
        processorType = first.processorType,
        runtimeId = "packed_routes",
        runtimePriority = sortedRoutes.mapNotNull { it.runtime.runtimePriority }.minOrNull(),
        framework = "PACKED",
        backend = "ROUTE",
        modelFilePath = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.modelFilePath ?: "-"}" },
        paramFilePath = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.paramFilePath ?: "-"}" },
        cacheFilePath = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.cacheFilePath ?: "-"}" },
        precision = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.precision ?: "-"}" },
        threads = sortedRoutes.maxOfOrNull { it.runtime.threads } ?: first.threads,
        useGpu = sortedRoutes.any { it.runtime.useGpu },
        architecture = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.architecture ?: "-"}" },
        inputWidth = null,
        inputHeight = null,
        preprocess = sortedRoutes.joinToString("|") { "${it.routeKey}:${it.runtime.preprocess ?: "-"}" },
        packedRoutes = sortedRoutes,
    )
}

/**
 * Unknown keys all share index 100 and are then ordered alphabetically by the secondary
 * comparator.
 */
private fun packedRouteSortIndex(routeKey: String): Int =
    when (routeKey) {
        "packed_320" -> 0
        "packed_640" -> 1
        "full_fallback" -> 2
        else -> 100
    }
